/*
 * Static category flags work with matching debug_ methods to give verbose Android logging. Each
 * debug_ method writes the calling class, method and line plus its arguments under its own tag,
 * but only when its own flag and the shared master flag are both true. Every show setter also
 * overwrites the master flag, so the most recent call among them decides whether any category
 * logs. Hex-dump helpers turn byte arrays into rows of two-digit values. printByteBufferData uses
 * them to dump a window of a ByteBuffer's backing content, then puts the buffer's position and
 * limit back.
 */
package com.peldenex.wifi.api;

import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class DXTdebug {
    /**
     * These flags are compile-time constants, so their values are copied into any class that reads
     * them; changing one means recompiling those classes as well, not just this one.
     */
    public static final boolean includeHuffmanTable = true;
    public static final boolean EnAutoConnectWiFi = true;                   // AutoConnectWiFi
    public static final boolean EnTestMode = false;
    public static final boolean EnShowNewFile = true;
    public static final boolean realTimeViewMode = true;
    public static final boolean log2File  = false;
    public static final boolean logFile_readSpace = false;
    public static final boolean logFile_exFat_Write = false;
    private static final int maxSingleFileLen=(100*1024*1024);
    private static String     logfileName = "";
    private static String     orgLogFileName = "";
    private static int        fileIdx;

    /**
     * Mode selectors for printByteBufferData: 0 dumps the whole capacity, 1 the last 512 bytes and
     * 2 the first 512. A value of 3, like any unmatched value, takes the switch's default branch
     * and also dumps the whole capacity.
     */
    public static final int SHOW_MODE_ALL              = 0;
    public static final int SHOW_MODE_LAST_512BYTE     = 1;
    public static final int SHOW_MODE_FIRST_512BYTE    = 2;
    public static final int SHOW_MODE_FIRST_128BYTE    = 3;

    /**
     * Toggles only the master gate and leaves the category flags as they are. Every category
     * setter below also overwrites this gate, so setShowRead(true) followed by setShowWrite(false)
     * leaves showRead on but silenced; a later setShowEnable(true) brings debug_read output back.
     */
    public static void setShowEnable(boolean showEnable) {
        DXTdebug.showEnable = showEnable;
    }

    /**
     * Sets the trace category and copies the same value into the master gate, so passing false
     * here also mutes every other category until some setter passes true again; the setters below
     * follow the same pattern.
     */
    public static void setShowTrace(boolean showTrace) {
        DXTdebug.showTrace = showTrace;
        DXTdebug.showEnable = showTrace;
    }

    public static void setShowRead(boolean showRead) {
        DXTdebug.showRead = showRead;
        DXTdebug.showEnable = showRead;
    }

    public static void setShowWrite(boolean showWrite) {
        DXTdebug.showWrite = showWrite;
        DXTdebug.showEnable = showWrite;
    }

    public static void setShowException(boolean showException) {
        DXTdebug.showException = showException;
        DXTdebug.showEnable = showException;
    }

    public static void setShowBrian(boolean showBrian) {
        DXTdebug.showBrian = showBrian;
        DXTdebug.showEnable = showBrian;
    }

    public static void setShowHttp(boolean showHttp) {
        DXTdebug.showHttp = showHttp;
        DXTdebug.showEnable = showHttp;
    }

    public static void setShowRaw(boolean showRaw) {
        DXTdebug.showRaw = showRaw;
        DXTdebug.showEnable = showRaw;
    }

    public static void setShowFat(boolean showFat) {
        DXTdebug.showFat = showFat;
        DXTdebug.showEnable = showFat;
    }

    public static void setShowFatLfn(boolean showFatLfn) {
        DXTdebug.showFatLfn = showFatLfn;
        DXTdebug.showEnable = showFatLfn;
    }

    public static void setShowNewIn(boolean showNewIn) {
        DXTdebug.showNewIn = showNewIn;
        DXTdebug.showEnable = showNewIn;
    }

    public static void setShowAutoConnect(boolean showAutoConnect) {
        DXTdebug.showAutoConnect = showAutoConnect;
        DXTdebug.showEnable = showAutoConnect;
    }

    public static void setShowGetDir(boolean showGetDir) {
        DXTdebug.showGetDir = showGetDir;
        DXTdebug.showEnable = showGetDir;
    }

    /**
     * Controls debug_DvData, which checks this flag together with the master gate.
     */
    public static void setShowDvDataPacket(boolean ShowDvDataPacket) {
        DXTdebug.ShowDvDataPacket = ShowDvDataPacket;
        DXTdebug.showEnable = ShowDvDataPacket;
    }

    /**
     * The flag set here is the one that gates debug_DvData1, although that method logs under a
     * DvData tag.
     */
    public static void setShowJpg2Bmp(boolean showJpg2Bmp) {
        DXTdebug.showJpg2Bmp = showJpg2Bmp;
        DXTdebug.showEnable = showJpg2Bmp;
    }

    public static void setShowDvDataLost(boolean showDvDataLost) {
        DXTdebug.showDvDataLost = showDvDataLost;
        DXTdebug.showEnable = showDvDataLost;
    }

    public static void setShowKeyEvent(boolean showKeyEvent) {
        DXTdebug.showKeyEvent = showKeyEvent;
        DXTdebug.showEnable = showKeyEvent;
    }


    public static void setShowJpgSize(boolean showJpgSize) {
        DXTdebug.showJpgSize = showJpgSize;
        DXTdebug.showEnable = showJpgSize;
    }

    public static void setShowShun(boolean showShun) {
        DXTdebug.showShun = showShun;
        DXTdebug.showEnable = showShun;
    }

    public static void setShowEnter(boolean showEnter) {
        DXTdebug.showEnter = showEnter;
        DXTdebug.showEnable = showEnter;
    }

    public static void setShowLogo(boolean showLogo) {
        DXTdebug.showLogo = showLogo;
        DXTdebug.showEnable = showLogo;
    }

    public static void setShowPrintLog(boolean showPrintLog) {
        DXTdebug.showPrintLog = showPrintLog;
        DXTdebug.showEnable = showPrintLog;
    }

    /**
     * Keeps the given name twice, as the current and the original name, and restarts the file
     * index at 1; no show flag changes.
     */
    public static void setlogFileName(String s) {
        logfileName = s;
        orgLogFileName = s;
        fileIdx = 1;
    }

    /**
     * Master gate, checked by every debug_ method together with its own category flag. Like every
     * flag here it starts false, so nothing is logged until a setter is called with true.
     */
    private static boolean showEnable;
	private static boolean showTrace;
	private static boolean showRead;
	private static boolean showWrite;
	private static boolean showGetDir;
	private static boolean showException;
	private static boolean showBrian;
	private static boolean showHttp;
	private static boolean showRaw;
	private static boolean showFat;
	private static boolean showFatLfn;
	private static boolean showNewIn;
	private static boolean showAutoConnect;
	private static boolean ShowDvDataPacket;
	private static boolean showJpg2Bmp;
	private static boolean showDvDataLost;
	private static boolean showKeyEvent;
	private static boolean showJpgSize;
    private static boolean showShun;
    private static boolean showEnter;
    private static boolean showLogo;
    private static boolean showPrintLog;
    private static boolean stopReadSpace;

    private double LibVersion=1.90;
	private static Object object = new Object();



	/**
	 * Logs only when showTrace and the master gate are both true, and captures the stack only
	 * then, so a disabled category costs little beyond the argument array the caller builds. The
	 * other debug_ methods below repeat these steps with their own flag and tag.
	 */
	public static void debug_trace(Object... args) {
		if (showTrace & showEnable) {
			// Frame 3 is taken as the caller, because on the Android runtime frames 0 to 2 belong
			// to the stack capture and to this method itself. Putting a wrapper method between a
			// caller and this method would shift the reported frame to the wrapper.
			StackTraceElement stack = Thread.currentThread().getStackTrace()[3];
			String className = stack.getClassName();
			// Strips the package: for a.b.Reader the text after the last dot is Reader. A name
			// with no dot gives lastIndexOf -1, so substring(0) keeps it whole; nested classes
			// keep their $ part.
			className = className.substring(className.lastIndexOf('.') + 1);

            // Example: debug_trace("len", 5) called from Reader.open logs "N: Reader.open [len,
            // 5]" at verbose level, N being the caller's source line. deepToString also expands
            // arrays nested in the arguments.
            Log.v("_DXT_trace", stack.getLineNumber() + ": " + className + "." + stack.getMethodName() + " " + Arrays.deepToString(args));
		}
	}

	public static void debug_read(Object... args) {
		if (showRead & showEnable) {
			StackTraceElement stack = Thread.currentThread().getStackTrace()[3];
			String className = stack.getClassName();
			className = className.substring(className.lastIndexOf('.') + 1);

            Log.v("_DXT_read", stack.getLineNumber() + ": " + className + "." + stack.getMethodName() + " " + Arrays.deepToString(args));
		}
	}

	public static void debug_write(Object... args) {
		if (showWrite & showEnable) {
			StackTraceElement stack = Thread.currentThread().getStackTrace()[3];
			String className = stack.getClassName();
			className = className.substring(className.lastIndexOf('.') + 1);

            Log.v("_DXT_write", stack.getLineNumber() + ": " + className + "." + stack.getMethodName() + " " + Arrays.deepToString(args));
		}
	}

	public static void debug_exception(Object... args) {
		if (showException & showEnable) {
			StackTraceElement stack = Thread.currentThread().getStackTrace()[3];
			String className = stack.getClassName();
			className = className.substring(className.lastIndexOf('.') + 1);

            Log.v("_DXT_exception", stack.getLineNumber() + ": " + className + "." + stack.getMethodName() + " " + Arrays.deepToString(args));
		}
	}

	public static void debug_brian(Object... args) {
		if (showBrian & showEnable) {
			StackTraceElement stack = Thread.currentThread().getStackTrace()[3];
			String className = stack.getClassName();
			className = className.substring(className.lastIndexOf('.') + 1);

            Log.v("_DXT_brian", stack.getLineNumber() + ": " + className + "." + stack.getMethodName() + " " + Arrays.deepToString(args));
		}
	}

	public static void debug_http(Object... args) {
		if (showHttp & showEnable) {
			StackTraceElement stack = Thread.currentThread().getStackTrace()[3];
			String className = stack.getClassName();
			className = className.substring(className.lastIndexOf('.') + 1);

            Log.v("_DXT_http", stack.getLineNumber() + ": " + className + "." + stack.getMethodName() + " " + Arrays.deepToString(args));
		}
	}

	public static void debug_raw(Object... args) {
		if (showRaw & showEnable) {
			StackTraceElement stack = Thread.currentThread().getStackTrace()[3];
			String className = stack.getClassName();
			className = className.substring(className.lastIndexOf('.') + 1);

            Log.v("_DXT_raw", stack.getLineNumber() + ": " + className + "." + stack.getMethodName() + " " + Arrays.deepToString(args));
		}
	}

	public static void debug_fat(Object... args) {
		if (showFat & showEnable) {
			StackTraceElement stack = Thread.currentThread().getStackTrace()[3];
			String className = stack.getClassName();
			className = className.substring(className.lastIndexOf('.') + 1);

            Log.v("_DXT_fat", stack.getLineNumber() + ": " + className + "." + stack.getMethodName() + " " + Arrays.deepToString(args));
		}
	}

	public static void debug_fat_lfn(Object... args) {
		if (showFatLfn & showEnable) {
			StackTraceElement stack = Thread.currentThread().getStackTrace()[3];
			String className = stack.getClassName();
			className = className.substring(className.lastIndexOf('.') + 1);

            Log.v("_DXT_fat_lfn", stack.getLineNumber() + ": " + className + "." + stack.getMethodName() + " " + Arrays.deepToString(args));
		}
	}

	public static void debug_newdataIn(Object... args) {
		if (showNewIn & showEnable) {
			StackTraceElement stack = Thread.currentThread().getStackTrace()[3];
			String className = stack.getClassName();
			className = className.substring(className.lastIndexOf('.') + 1);

            Log.v("_DXT_NewDataIn", stack.getLineNumber() + ": " + className + "." + stack.getMethodName() + " " + Arrays.deepToString(args));
		}
	}

	public static void debug_autoConnect(Object... args) {
		if (showAutoConnect & showEnable) {
			StackTraceElement stack = Thread.currentThread().getStackTrace()[3];
			String className = stack.getClassName();
			className = className.substring(className.lastIndexOf('.') + 1);
			Log.v("_DXT_AutoConnect", stack.getLineNumber() + ": " + className + "." + stack.getMethodName() + " " + Arrays.deepToString(args));
		}
	}

    public static void debug_GetDir(Object... args) {
        if (showGetDir & showEnable) {
            StackTraceElement stack = Thread.currentThread().getStackTrace()[3];
            String className = stack.getClassName();
            className = className.substring(className.lastIndexOf('.') + 1);

            Log.v("_DXT_GetDir", stack.getLineNumber() + ": " + className + "." + stack.getMethodName() + " " + Arrays.deepToString(args));
        }
    }


	/**
	 * Gated by ShowDvDataPacket, which only setShowDvDataPacket changes.
	 */
	public static void debug_DvData(Object... args) {
    	 if (ShowDvDataPacket & showEnable) {
			 StackTraceElement stack = Thread.currentThread().getStackTrace()[3];
			 String className = stack.getClassName();
			 className = className.substring(className.lastIndexOf('.') + 1);
            Log.v("_DXT_DvData", stack.getLineNumber() + ": " + className + "." + stack.getMethodName() + " " + Arrays.deepToString(args));

    	}
     }

	/**
	 * Gated by showJpg2Bmp, set through setShowJpg2Bmp, while logging under the _DXT_DvData1 tag.
	 */
	public static void debug_DvData1(Object... args) {
    	 if (showJpg2Bmp & showEnable) {
			 StackTraceElement stack = Thread.currentThread().getStackTrace()[3];
			 String className = stack.getClassName();
			 className = className.substring(className.lastIndexOf('.') + 1);
            Log.v("_DXT_DvData1", stack.getLineNumber() + ": " + className + "." + stack.getMethodName() + " " + Arrays.deepToString(args));

    	}
     }

	public static void debug_DvDataLost(Object... args) {
		if (showDvDataLost & showEnable) {
			StackTraceElement stack = Thread.currentThread().getStackTrace()[3];
			String className = stack.getClassName();
			className = className.substring(className.lastIndexOf('.') + 1);
            Log.v("_DXT_DvDataLost", stack.getLineNumber() + ": " + className + "." + stack.getMethodName() + " " + Arrays.deepToString(args));

		}
	}
    public static void debug_KeyEvent(Object... args) {
        if (showKeyEvent & showEnable) {
            StackTraceElement stack = Thread.currentThread().getStackTrace()[3];
            String className = stack.getClassName();
            className = className.substring(className.lastIndexOf('.') + 1);
            Log.v("_DXT_KeyEvent", stack.getLineNumber() + ": " + className + "." + stack.getMethodName() + " " + Arrays.deepToString(args));

        }
    }

	public static void debug_JpegSize(Object... args) {
		if (showJpgSize & showEnable) {
			StackTraceElement stack = Thread.currentThread().getStackTrace()[3];
			String className = stack.getClassName();
			className = className.substring(className.lastIndexOf('.') + 1);
            Log.v("_DXT_JpegSize", stack.getLineNumber() + ": " + className + "." + stack.getMethodName() + " " + Arrays.deepToString(args));

		}
	}

    public static void debug_Shun(Object... args) {
        if (showShun & showEnable) {
            StackTraceElement stack = Thread.currentThread().getStackTrace()[3];
            String className = stack.getClassName();
            className = className.substring(className.lastIndexOf('.') + 1);
            Log.v("_DXT_Shun", stack.getLineNumber() + ": " + className + "." + stack.getMethodName() + " " + Arrays.deepToString(args));

        }
    }

    public static void debug_Enter(Object... args) {
        if (showEnter & showEnable) {
            StackTraceElement stack = Thread.currentThread().getStackTrace()[3];
            String className = stack.getClassName();
            className = className.substring(className.lastIndexOf('.') + 1);
            Log.v("_DXT_Enter", stack.getLineNumber() + ": " + className + "." + stack.getMethodName() + " " + Arrays.deepToString(args));

        }
    }


    public static void debug_logodisplay(Object... args) {
        if (showLogo & showEnable) {
            StackTraceElement stack = Thread.currentThread().getStackTrace()[3];
            String className = stack.getClassName();
            className = className.substring(className.lastIndexOf('.') + 1);

            Log.v("_DXT_logodisplay", stack.getLineNumber() + ": " + className + "." + stack.getMethodName() + " " + Arrays.deepToString(args));
        }
    }

    public static void debug_printLog(Object... args) {
        if (showPrintLog & showEnable) {
            StackTraceElement stack = Thread.currentThread().getStackTrace()[3];
            String className = stack.getClassName();
            className = className.substring(className.lastIndexOf('.') + 1);

            Log.v("_DXT_printLog", stack.getLineNumber() + ": " + className + "." + stack.getMethodName() + " " + Arrays.deepToString(args));
        }
    }

    /**
     * Each byte is masked with 0xff before formatting, so a negative byte such as -1 prints as FF
     * rather than a sign-extended value. After the 32-column header, a newline follows every 32nd
     * byte: 40 bytes give a full row and a row of 8, with no trailing newline. An empty array
     * returns only the header, and a null array throws NullPointerException at bs.length.
     */
    public static String byteToHexString(byte[] bs) {
        StringBuilder builder = new StringBuilder();
        builder.append("\nBYTE to HEX String Data: ");
        builder.append("\n00 01 02 03 04 05 06 07 08 09 0A 0B 0C 0D 0E 0F 10 11 12 13 14 15 16 17 18 19 1A 1B 1C 1D 1E 1F\n");
        builder.append("== == == == == == == == == == == == == == == == == == == == == == == == == == == == == == == ==\n");
        int count = 0;
        for (int idx = 0; idx < bs.length; idx++) {
            builder.append(String.format("%02X ", bs[idx] & 0xff));
            count++;
            if (count % 32 == 0) {
                builder.append("\n");
            }
        }
        return builder.toString();
    }

    // dumps len bytes starting at offset
    public static String byteToHexString(byte[] bs, int offset, int len) {
        StringBuilder builder = new StringBuilder();
        // Rejects ranges that run past the end, such as offset 90 and len 20 on a 100-byte array,
        // by returning only an error line without the header.
        if (offset + len > bs.length) {
            return builder.append("\nError!!").toString();
        }
        builder.append("\nBYTE to HEX String Data: ");
        builder.append("\n00 01 02 03 04 05 06 07 08 09 0A 0B 0C 0D 0E 0F 10 11 12 13 14 15 16 17 18 19 1A 1B 1C 1D 1E 1F\n");
        builder.append("== == == == == == == == == == == == == == == == == == == == == == == == == == == == == == == ==\n");
        int idx = 0;
        int count = 0;
        // Walks the array from index 0 and starts appending once idx reaches offset, so count
        // counts only dumped bytes. For 100 bytes, offset 10 and len 40, bytes 10 to 49 are
        // printed, 32 on the first row and 8 on the next, and the loop breaks once count equals
        // len.
        for (byte b : bs) {
            if (idx >= offset) {
                builder.append(String.format("%02X ", b & 0xff));
                count++;
            }
            idx++;
            // The count > 0 test stops the skipped leading bytes from each adding a newline: count
            // stays 0 while they are skipped, and 0 % 32 is 0.
            if (count > 0 && count % 32 == 0) {
                builder.append("\n");
            }
            if (count == len) {
                break;
            }
        }
        return builder.toString();
    }

    /**
     * Bare dump without the header rows, breaking after every 16th byte instead of every 32nd: 20
     * bytes give a row of 16 and a row of 4.
     */
    public static String byteToHexStringWOIndicate(byte[] bs) {
        StringBuilder builder = new StringBuilder();
        int count = 0;
        for (int idx = 0; idx < bs.length; idx++) {
            builder.append(String.format("%02X ", bs[idx] & 0xff));
            count++;
            if (count % 16 == 0) {
                builder.append("\n");
            }
        }
        return builder.toString();
    }

    /**
     * Dumps the part of the buffer's content chosen by showMode under one verbose tag, with args
     * printed first. The position and limit move while the bytes are read, so no other thread may
     * use the same buffer during the call. get copies from the current position up to the limit,
     * which is why each mode branch works by moving position or limit.
     */
    public static void printByteBufferData(int showMode, ByteBuffer buffer, Object... args) {
        int position = buffer.position();
        int limit = buffer.limit();
        // The whole backing content is readable from position 0, whatever the caller's limit.
        ((Buffer) buffer).limit(buffer.capacity());
        ((Buffer) buffer).position(0);
        int dumpLen = 512;
        switch (showMode) {
            // With capacity 2000, position moves to 1488, so the 512 bytes read are 1488 to 1999,
            // the end of the content.
            case SHOW_MODE_LAST_512BYTE:
                if (buffer.capacity() < 512) {
                    // The buffer is smaller than the window. After position(0), remaining() equals
                    // the capacity, so the dump covers the whole backing content.
                    dumpLen = buffer.remaining();
                    break;
                }
                ((Buffer) buffer).position(buffer.capacity() - 512);
                break;
            case SHOW_MODE_FIRST_512BYTE:
                if (buffer.capacity() < 512) {
                    dumpLen = buffer.capacity();
                    break;
                }
                ((Buffer) buffer).limit(512);
                break;
            default:
                // Modes 0 and 3 and any unmatched value land here; with limit at capacity and
                // position at 0, the whole content is read.
                dumpLen = buffer.capacity();
                break;
        }
        // In every branch dumpLen equals the bytes between position and limit, so get fills the
        // array without a BufferUnderflowException.
        byte[] bs = new byte[dumpLen];
        buffer.get(bs);
        // restore the caller's view of the buffer, the limit first: the temporary limit of the
        // first-512 mode may be below the caller's position
        ((Buffer) buffer).limit(limit);
        ((Buffer) buffer).position(position);
        // The message is the deepToString of args, then "ByteBuffer Data[n]" with the dumped
        // length, then the headed 32-column dump from byteToHexString.
        Log.v("_DXT_ByteBuffer Data", Arrays.deepToString(args) + "ByteBuffer Data[" + dumpLen + "]" + byteToHexString(bs));
    }

	public static void fileLog(Object... args) {
    }

    public static void fileLog_exFatWr(Object... args) {
    }

}
