/*
 * Plays an MJPEG video either streamed from the SD card through DxtWiFi.sdCard (skipFrame 4,
 * controls hidden) or from a local file (skipFrame 1, with PCM audio read from the same file). The
 * sdCard object posts decoded frames to MjpgPlayHandler, which appends them to bmpQueueTemp. A
 * thread started by showBMP removes one frame per tick, queues it on the MjpegView and posts its
 * index to ProgressBarSts for the seek bar. That thread stops loading above 30 buffered frames and
 * requests more below 5, while seeking and the play button restart loading elsewhere. State lives
 * in statics shared by the UI, display and audio threads.
 */
package com.peldenex.wcvrdual;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import com.peldenex.wifi.api.DXTdebug;
import com.peldenex.wifi.api.DxtWiFi;
import com.peldenex.wifi.api.MjpegInfo;
import com.peldenex.wifi.api.MjpegPlayIndex;
import com.peldenex.wifi.api.MjpegPreviewInfo;

import de.waldheinz.fs.FsDirectoryEntry;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * PREF_LOCAL_PATH and DEFAULT_LOCAL_PATH, used by saveToLocal, come from WiFiSDConfiguration. Most
 * state is static so the static handlers and the playaudio thread can reach it, and onCreate
 * stores the instance in mjpegPlayer for the calls that need views.
 */
public class MjpegPlayer extends Activity implements WiFiSDConfiguration {

    /**
     * Frame most recently handed to the view, written by the showBMP thread; stop_connection
     * queues it once more to wake the view before stopping it.
     */
    static MjpegInfo mjpegInfo = null;
    /**
     * Shared across instances: onCreate looks the view up and starts it only while this is null,
     * and stop_connection stops it and sets it back to null, so each new player starts its own
     * view.
     */
    public static MjpegView mjpegView = null;
    public static FsDirectoryEntry playFile;
    public static File localFile;
    private int seekPosition = 0;    //view bitmap position
    /**
     * Loop condition of the showBMP thread. It is cleared when the video ends or in onStop, and
     * setButtonVisible(2) sets it again and starts a new thread.
     */
    private boolean bLive = true;   //show bitmap flag
    /**
     * Buffer between the loader and the display thread. MjpgPlayHandler appends on the UI thread,
     * showBMP reads and removes the head, and seeks, the download item and onStop clear it, each
     * holding its monitor.
     */
    static ArrayList<MjpegPreviewInfo> bmpQueueTemp = new ArrayList<MjpegPreviewInfo>();
    public Handler mjpgPlayHandler;
    private Handler touchHandler;
    public static MjpegPlayer mjpegPlayer = null;
    /**
     * Frame count of the current video, read from sdCard; the seek bar runs from 0 to
     * totalFrame-1.
     */
    private int totalFrame;
    /**
     * Display rate: the source frame rate divided by skipFrame, with integer division. For a 30
     * fps source in SD mode, 30/4 gives 7, and showBMP waits 1000/7 = 142 ms per frame. In local
     * mode it is also the buffer size that gates audio start.
     */
    private int fps;
    private int playFps;
    /**
     * Step between frame indices: 4 in SD mode, 1 for a local file. It is used for the next index
     * to load and as the end tolerance of auto stop.
     */
    private int skipFrame;
    private int scaleSize = 1;
    /**
     * Files passed to LoadingDialog by the download item; cleared first so it holds only playFile.
     */
    private ArrayList<FsDirectoryEntry> selected = new ArrayList<FsDirectoryEntry>();

    /**
     * Set after a user seek to oldPostion. While set, ProgressBarSts ignores incoming indices
     * until the frame at oldPostion is shown, so frames still in flight from the old position do
     * not move the bar back. Resume also starts at oldPostion when the buffer is empty.
     */
    static private boolean bChangePostion = false;
    static private int oldPostion=0;
    static private boolean bVideoEnd = false;   //判斷影片播放結束
    /**
     * Read by the display loop each tick; the first request, seeks and resume set it, and pause
     * and auto stop clear it.
     */
    static private boolean bPlaying = false;    //暫停或播放影片
    /**
     * Set by every load request. End of video, the download item, onStop and the over-30 stop
     * clear it, but pause does not.
     */
    static private boolean bLording = false;    //資料載入中
    /**
     * Track created by the latest playaudio call. Every pause site and the stop and release at the
     * end of playaudio hold the MjpegPlayer.class lock; since stop comes first, a released track
     * no longer reads as playing.
     */
    static private AudioTrack audioTrack;
    /**
     * True once audio has been requested for the current run of frames. Clearing it makes showBMP
     * hold frames until enough are buffered to request audio again, and makes the playaudio loop
     * quit after its current block.
     */
    static private boolean bPlayAudio = false;
    /**
     * Whether the controls are shown; message 0 toggles it.
     */
    private boolean bButtonVisible = true;

    static final int TYPE_SD_BROWSE = 0;
    static final int TYPE_LOCAL_FILE = 1;
    /**
     * TYPE_SD_BROWSE or TYPE_LOCAL_FILE, from the intent extra "type". It picks the loader call,
     * skipFrame, the menu and whether touch messages have any effect.
     */
    static private int showType = TYPE_SD_BROWSE;
    /**
     * Index of the last frame shown in local mode. It is the start frame for audio and the resume
     * point when the buffer is empty; auto stop resets it to 0.
     */
    static private int playIndex = 0;

    private SeekBar seekbar;
    private SeekBar volSeekBar;
    private int currentVolume;
    private int maxVolume;
    private AudioManager mAudioManager;

    /**
     * Carries UI changes to the UI thread for messages from touch, seek, the play button and the
     * display thread. Codes 0, 1, 2, 4 and 5 go to setButtonVisible; other codes are ignored.
     */
    @SuppressLint("HandlerLeak")
    class TouchHandler extends Handler {
        @Override
        public void handleMessage(Message msg)
        {
            // In SD mode every message is dropped, so controls hidden by setButtonVisible(3) stay
            // hidden, touch does nothing and video end does not reset the play button. For that
            // reason the SD seek path calls setButtonVisible(2) directly.
            if (showType == TYPE_SD_BROWSE) return;
            switch(msg.what)
            {
                case 0:
                {
                    mjpegPlayer.setButtonVisible(0);
                }
                break;
                case 1:
                {
                    mjpegPlayer.setButtonVisible(1);
                }
                break;
                case 2:
                {
                    mjpegPlayer.setButtonVisible(2);
                }
                break;
                case 4:
                {
                    mjpegPlayer.setButtonVisible(4);
                }
                break;
                case 5:
                {
                    mjpegPlayer.setButtonVisible(5);
                }
                break;
                default:
                    break;
            }
        }
    }

    /**
     * Registered with sdCard in onCreate and removed in onStop. Code 2 carries a decoded
     * MjpegPreviewInfo, 3 reports the end of the video, and 4, posted by showBMP, starts audio at
     * the frame in arg1. The class is static, so it reaches the player only through static fields.
     */
    static class MjpgPlayHandler extends Handler {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case 2:
                {
                    MjpegPreviewInfo bmp = (MjpegPreviewInfo)msg.obj;
                    // Locked because the showBMP thread reads and removes entries at the same
                    // time.
                    synchronized (bmpQueueTemp)
                    {
                        bmpQueueTemp.add(bmp);
                    }
                }
                break;
                case 3:
                {   //Video End
                    // With loading cleared, the next seek or resume starts a fresh request rather
                    // than calling changeMjpeg. showBMP stops refilling because bVideoEnd is set.
                    bLording = false;
                    bVideoEnd = true;
                }
                break;
                case 4:
                {
                    playaudio(msg.arg1);
                }
                break;
            }
        }
    }

    Handler progressBarSts = null;
    /**
     * Moves the seek bar to the index in arg1 of each frame shown. After a seek, updates are
     * skipped until the frame at oldPostion is shown, which clears the flag. Example: the user
     * drags to 120 while frames 40 and 44 are still posted; both are ignored, 120 clears the flag,
     * and the next frame moves the bar.
     */
    static class ProgressBarSts extends Handler{
        @Override
        public void handleMessage(Message msg)
        {
            // Looked up through the static mjpegPlayer, so it acts on the activity most recently
            // created.
            SeekBar seek = (SeekBar)mjpegPlayer.findViewById(R.id.seekBar1);
            int index = msg.arg1;
            if(bChangePostion){
                if(oldPostion == index)
                    bChangePostion = false;
            }
            else
                seek.setProgress(index);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Published before any handler or thread runs; TouchHandler and ProgressBarSts reach the
        // views through it.
        mjpegPlayer = this;
        MainMenu.runningActivity = this;
        Intent intent = getIntent();
        showType = intent.getIntExtra("type", TYPE_SD_BROWSE);

        setContentView(R.layout.activity_video_preview);
        String title = intent.getStringExtra("filename");

        touchHandler = new TouchHandler();
        seekPosition = 0;
        // A seek an earlier player left before reaching its frame must not hold this one's bar.
        bChangePostion = false;
        // Read before any play request; it sizes the seek bar below.
        totalFrame = DxtWiFi.sdCard.getMjpgTotalFrame();


        mjpgPlayHandler = new MjpgPlayHandler();
        // Registered before the first play request, so frames from that request reach
        // bmpQueueTemp.
        DxtWiFi.sdCard.setmjpgPlayHandler(mjpgPlayHandler);

        // Only set up when no earlier player left a view behind; stop_connection in onStop clears
        // the static.
        if(mjpegView == null) {
            mjpegView = (MjpegView) findViewById(R.id.preViewSurfaceView1);
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            mjpegView.setDotSize(dm);
            mjpegView.setDisplayCircle(false);
            mjpegView.startPlay();
            mjpegView.setDisplayMode(MjpegView.DISPLAY_MODE_FIT);
        }
        progressBarSts = new ProgressBarSts();

        // showBMP runs before fps is assigned below, and its thread reads fps only after an
        // initial 500 ms sleep. It also captures mjpegView, so it must follow the block above.
        playIndex = 0;
        showBMP();

        if (showType == TYPE_SD_BROWSE)
        {
            title = getString(R.string.video_preview) + " " + title;
            // Hides the volume controls, play button and spinner; only the seek bar stays.
            setButtonVisible(3);
            skipFrame = 4;
            // SD preview steps indices by 4 at a quarter of the source rate, so 30 fps becomes 7.
            // playMjpeg takes that rate, while playLocalMjpeg below takes skipFrame.
            fps = DxtWiFi.sdCard.getMjpgFramePerSec()/skipFrame;
            playFps = fps ;
            DxtWiFi.sdCard.playMjpeg(playFile, 0, playFps, scaleSize, false);
        }
        else
        {
            skipFrame = 1;
            fps = DxtWiFi.sdCard.getMjpgFramePerSec()/skipFrame;
            playFps = fps;
            DxtWiFi.sdCard.playLocalMjpeg(localFile, 0, skipFrame, scaleSize, false);
        }
        // Marks the first request as in flight and playing, matching what a seek or resume sets
        // after its own request.
        bVideoEnd = false;
        bLording = true;
        bPlaying = true;

        setTitle(title);

        ImageButton button = (ImageButton) findViewById(R.id.video_playButton);
        button.setOnClickListener(onClick);

        // The volume bar covers the STREAM_MUSIC range and starts at the current level.
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        volSeekBar = (SeekBar) findViewById(R.id.seekBar2);
        volSeekBar.setMax(maxVolume);

        currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        volSeekBar.setProgress(currentVolume);

        volSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            private int progress = 0;

            @Override
            public void onProgressChanged(SeekBar arg0, int progressValue, boolean fromUser) {
                // Only user drags change the system volume; the setProgress call above does not.
                if(fromUser){
                    progress = progressValue;
                    mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar arg0) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar arg0) {
            }
        });

        //set seekbar
        seekbar = (SeekBar) findViewById(R.id.seekBar1);
        // Zero-based frame index range, so 300 frames give 0 to 299.
        seekbar.setMax(totalFrame-1);
        seekbar.setProgress(0);
        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            private int progress = 0;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser)
            {
                // Progress set by ProgressBarSts arrives with fromUser false, so only drags start
                // a seek.
                if(fromUser)
                {
                    progress = progressValue;
                    DXTdebug.debug_brian("progress change to "+progress+", by User");
                    // Frames buffered from the old position are dropped so none of them is shown
                    // after the jump.
                    synchronized (bmpQueueTemp)
                    {
                        bmpQueueTemp.clear();
                    }
                    if (showType == TYPE_SD_BROWSE)
                    {
                        // With no request in flight, a new one starts at the chosen frame;
                        // otherwise the running one is redirected with changeMjpeg.
                        if (bLording == false)
                        {
                            DxtWiFi.sdCard.playMjpeg(playFile, progress, playFps, scaleSize, false);
                            bVideoEnd = false;
                            bLording = true;
                        }
                        else
                        {
                            DxtWiFi.sdCard.changeMjpeg(progress);
                        }
                        // Called directly because TouchHandler drops messages in SD mode.
                        mjpegPlayer.setButtonVisible(2);
                        bPlaying = true;
                    }
                    else
                    {
                        // Audio is paused and flushed under the class lock and bPlayAudio is
                        // cleared. showBMP then waits for a full second of new frames before
                        // starting audio at the new position.
                        if (bLording == false)
                        {
                            DxtWiFi.sdCard.playLocalMjpeg(localFile, progress, skipFrame, scaleSize, false);
                            synchronized (MjpegPlayer.class)
                            {
                                if (audioTrack != null && audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING)
                                {
                                    audioTrack.pause();
                                    audioTrack.flush();
                                }
                            }
                            bPlayAudio = false;
                            bVideoEnd = false;
                            bLording = true;
                        }
                        else
                        {
                            // Pause calls stopMjpeg but leaves bLording set, so while paused a new
                            // local request is started instead of a redirect.
                            if(bPlaying)
                                DxtWiFi.sdCard.changeMjpeg(progress);
                            else
                                DxtWiFi.sdCard.playLocalMjpeg(localFile, progress, skipFrame, scaleSize, false);
                            synchronized (MjpegPlayer.class)
                            {
                                if (audioTrack != null && audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING)
                                {
                                    audioTrack.pause();
                                    audioTrack.flush();
                                }
                            }
                            bPlayAudio = false;
                        }
                        // Message 2 sets the pause icon and restarts the display thread if it had
                        // ended.
                        Message msg = touchHandler.obtainMessage(2, null);
                        touchHandler.sendMessage(msg);
                        bPlaying = true;
                    }
                    // Holds the seek bar at the chosen frame until that frame is shown.
                    bChangePostion = true;
                    oldPostion = progress;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar arg0) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar arg0) {

            }
        });
    }

    /**
     * The download menu is added only in SD mode.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        if (showType == TYPE_SD_BROWSE)
            getMenuInflater().inflate(R.menu.video_player, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Any preview request is stopped and the buffer emptied before LoadingDialog gets a
            // list holding just playFile.
            case R.id.action_download:
                selected.clear();
                synchronized (bmpQueueTemp)
                {
                    bmpQueueTemp.clear();
                }
                if (bLording)
                {
                    DXTdebug.debug_brian("stop loading");
                    DxtWiFi.sdCard.stopMjpeg();
                    bLording = false;
                }
                selected.add(playFile);
                LoadingDialog loadDialog = new LoadingDialog(this, selected);
                loadDialog.show();

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Queues the last frame again and notifies under the queue's monitor, waking a thread waiting
     * on bmpQueue. It then stops the view and clears the static so the next player sets up a view
     * of its own.
     */
    private void stop_connection()
    {
        mjpegView = (MjpegView) findViewById(R.id.preViewSurfaceView1);
        synchronized (mjpegView.bmpQueue) {
            DXTdebug.debug_brian("stop_connection");
            mjpegView.bmpQueue.add(mjpegInfo);
            try {
                mjpegView.bmpQueue.notify();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        mjpegView.stopPlay();
        mjpegView = null;
    }

    /**
     * Tears down in order: it unregisters the handler so no more frames arrive, stops the view,
     * stops loading, clears the buffer and pauses audio. Clearing bLive ends the showBMP loop, and
     * finish closes the player whenever it stops, including when the app goes to the background.
     */
    @Override
    protected void onStop() {
        super.onStop();
        DXTdebug.debug_Enter("onStop!");
        DxtWiFi.sdCard.removemjpgPlayHandler(mjpgPlayHandler);
        stop_connection();
        DxtWiFi.sdCard.stopMjpeg();

        bLording = false;
        synchronized (bmpQueueTemp)
        {
            bmpQueueTemp.clear();
        }
        // Only a playing track is paused; the audio loop then finds it not playing and ends.
        if (bPlayAudio)
        {
            synchronized (MjpegPlayer.class)
            {
                if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING)
                {
                    audioTrack.pause();
                    audioTrack.flush();
                }
            }
        }
        bPlayAudio = false;

        // Only logged; the player finishes either way.
        if (MainMenu.isApplicationBroughtToBackground())
        {   //goto background
            DXTdebug.debug_Enter("Background!!");
        }
        bLive = false;
        finish();
    }

    /**
     * Display loop: while playing, every 1000/fps ms it moves the head of bmpQueueTemp to the view
     * and keeps the buffer between the refill and stop thresholds. In local mode it also gates
     * audio start. It ends when bLive is cleared.
     */
    public void showBMP(){
        // The thread keeps the view it starts with, as onStop clears the static before the loop
        // sees bLive cleared.
        final MjpegView view = mjpegView;
        new Thread() {
            public void run() {
                try {
                    sleep(500);
                    // fps 7 gives 142 ms, fps 30 gives 33 ms.
                    int delay = 1000/fps;
                    bPlaying = true;
                    while (bLive) {
                        sleep(delay);
                        if(bPlaying == false)    // pause button
                            continue;

                        // Locks are always taken bmpQueueTemp first, then view.bmpQueue. Keep
                        // this order anywhere both are held.
                        synchronized (bmpQueueTemp)
                        {
                            if (bmpQueueTemp.size() > 0)
                            {
                                synchronized (view.bmpQueue)
                                {
                                    // The head frame is wrapped in a MjpegInfo with its index; it
                                    // stays in the buffer until shown.
                                    mjpegInfo = new MjpegInfo(bmpQueueTemp.get(0).getBmp(), 0);
                                    mjpegInfo.setIdx(bmpQueueTemp.get(0).getIndex());
                                    if (showType == TYPE_LOCAL_FILE)
                                    {
                                        playIndex = mjpegInfo.getIdx();
                                        // Local mode: after a start, seek or stall, the head frame
                                        // is held until fps frames are buffered or the video has
                                        // ended. Then audio is requested from its index and the
                                        // spinner is hidden. Example at fps 30: with 12 frames
                                        // buffered, continue returns to the loop without removing
                                        // anything.
                                        if (bPlayAudio == false)
                                        {
                                            if (bVideoEnd || bmpQueueTemp.size() >= fps)
                                            {
                                                bPlayAudio = true;
                                                DXTdebug.debug_brian("send audio");
                                                Message playAudio = mjpgPlayHandler.obtainMessage(4, playIndex, 0);
                                                mjpgPlayHandler.sendMessage(playAudio);
                                            }
                                            else
                                                continue;
                                        }

                                        // Hides the spinner shown while the buffer was empty.
                                        Message loading = touchHandler.obtainMessage(5, null);
                                        touchHandler.sendMessage(loading);
                                    }

                                    DXTdebug.debug_brian("show idx=" + bmpQueueTemp.get(0).getIndex() + ", bmpQueueTemp.size():" + bmpQueueTemp.size());
                                    view.bmpQueue.add(mjpegInfo);
                                    try {
                                        view.bmpQueue.notify();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    // The bar follows the frame just shown, subject to the seek
                                    // hold in ProgressBarSts.
                                    Message progress = progressBarSts.obtainMessage(0, bmpQueueTemp.get(0).getIndex(), 0);
                                    progressBarSts.sendMessage(progress);

                                    bmpQueueTemp.remove(0);
                                    // More than 30 frames left after removal: loading stops, and
                                    // continue skips the refill check.
                                    if(bmpQueueTemp.size() > 30)
                                    {
                                        if(bLording)
                                        {
                                            DXTdebug.debug_brian("stop loading");
                                            DxtWiFi.sdCard.stopMjpeg();
                                            bLording = false;
                                        }
                                        continue;
                                    }
                                    // Refill runs when 1 to 4 frames remain, nothing is loading
                                    // and the end is not reached. The request starts one step past
                                    // the last buffered frame, so last index 200 with skipFrame 4
                                    // gives 204. An empty buffer does not trigger this.
                                    if (bmpQueueTemp.size() > 0 && bmpQueueTemp.size() < 5 && bLording == false && bVideoEnd == false)
                                    {
                                        DXTdebug.debug_brian("start loading");
                                        int indx = bmpQueueTemp.get(bmpQueueTemp.size()-1).getIndex() + skipFrame;
                                        if (showType == TYPE_SD_BROWSE)
                                            DxtWiFi.sdCard.playMjpeg(playFile, indx, playFps, scaleSize, false);
                                        else
                                            DxtWiFi.sdCard.playLocalMjpeg(localFile, indx, skipFrame, scaleSize, false);
                                        bLording = true;
                                    }
                                }
                            }
                            else
                            {   //bmpQueueTemp.size() == 0
                                // Buffer empty and the video ended: the loop stops, and message 1
                                // resets the play button if the bar is within skipFrame of the
                                // end.
                                if(bVideoEnd)
                                {   // video end -> stop
                                    bVideoEnd = false;
                                    bLive = false;
                                    DXTdebug.debug_brian("bVideoEnd");
                                    Message end = touchHandler.obtainMessage(1, null);
                                    touchHandler.sendMessage(end);
                                }
                                else
                                {   //Loading...
                                    // The buffer ran dry mid-play in local mode. Audio is paused
                                    // so it does not run ahead of the picture, bPlayAudio is
                                    // cleared so audio restarts after a one-second rebuffer, and
                                    // message 4 shows the spinner.
                                    if (showType == TYPE_LOCAL_FILE)
                                    {
                                        synchronized (MjpegPlayer.class)
                                        {
                                            if (audioTrack != null && audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING)
                                            {
                                                audioTrack.pause();
                                                audioTrack.flush();
                                            }
                                        }
                                        bPlayAudio = false;
                                        Message loading = touchHandler.obtainMessage(4, null);
                                        touchHandler.sendMessage(loading);
                                    }
                                }
                            }
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Toggles the play button between pause and resume.
     */
    private View.OnClickListener onClick = new View.OnClickListener() {
        public void onClick(View v) {
            if (v.getId() == R.id.video_playButton)
            {
                ImageButton button = (ImageButton)findViewById(R.id.video_playButton);
                if (bPlaying)
                {
                    // Pause: the display loop idles and audio and loading stop. bLording is left
                    // set, which sends a later local seek to playLocalMjpeg.
                    bPlaying = false;
                    synchronized (MjpegPlayer.class)
                    {
                        if (audioTrack != null && audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING)
                        {
                            audioTrack.pause();
                            audioTrack.flush();
                        }
                    }
                    button.setImageResource(R.drawable.play);
                    DxtWiFi.sdCard.stopMjpeg();
                }
                else
                {
                    bPlaying = true;
                    // Play resumes one step after the newest buffered frame, loading or not, so no
                    // buffered frame is loaded twice. With none buffered it resumes at a seek target
                    // not yet shown, else one step after the last shown frame.
                    int indx;
                    synchronized (bmpQueueTemp)
                    {
                        // Example: buffered frames up to index 96 with skipFrame 1 resume at 97.
                        // After auto stop has reset playIndex to 0, with nothing buffered and no
                        // seek pending, play restarts at skipFrame.
                        if (bmpQueueTemp.isEmpty())
                            indx = bChangePostion ? oldPostion : playIndex + skipFrame;
                        else
                            indx = bmpQueueTemp.get(bmpQueueTemp.size()-1).getIndex() + skipFrame;
                    }
                    if (showType == TYPE_SD_BROWSE)
                        DxtWiFi.sdCard.playMjpeg(playFile, indx, playFps, scaleSize, false);
                    else
                        DxtWiFi.sdCard.playLocalMjpeg(localFile, indx, skipFrame, scaleSize, false);

                    // Audio is gated again on the new frames, and message 2 sets the pause icon
                    // and restarts the display thread if it had ended.
                    bPlayAudio = false;
                    bVideoEnd = false;
                    bLording = true;
                    Message msg = touchHandler.obtainMessage(2, null);
                    touchHandler.sendMessage(msg);
                }
            }
        }
    };

    /**
     * Writes bmp as index.png, such as 120.png, in the directory named by the PREF_LOCAL_PATH
     * preference under external storage, creating it as needed. An existing file of that name is
     * overwritten.
     */
    protected void saveToLocal(Bitmap bmp, int index){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        String value = sharedPref.getString(PREF_LOCAL_PATH, DEFAULT_LOCAL_PATH);

        File path = Environment.getExternalStorageDirectory();
        String path_str = path.toString();
        path_str += "/" + value;
        File dir = new File(path_str);
        dir.mkdirs();

        File file = new File(dir.getAbsolutePath() + "/" + index + ".png");
        DXTdebug.debug_brian(file.getName());
        try {
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        // PNG is lossless, so the quality value has no effect.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
        try {
            fos.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Streams audio for a local file from frame idx on its own thread, reading PCM blocks that
     * sdCard.getAudioInfo locates in localFile. MjpgPlayHandler code 4 starts it.
     */
    static void playaudio(final int idx)
    {
        new Thread()
        {
            public void run()
            {
                int minSize = AudioTrack.getMinBufferSize(32000,
                        AudioFormat.CHANNEL_OUT_MONO,
                        AudioFormat.ENCODING_PCM_16BIT);

                // A new track is created on every call and stored in the shared static, replacing
                // any earlier one; this thread uses only its own. Its format must match the PCM
                // stored in the file: 32000 Hz, mono, 16-bit.
                final AudioTrack track = audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 32000,
                        AudioFormat.CHANNEL_OUT_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, minSize,
                        AudioTrack.MODE_STREAM);
                // Frame indices map 30 to an audio block: block i = idx/30 and frame j = idx%30
                // within it. Example: idx 75 gives block 2, frame 15. With a 64000-byte block,
                // skip is 64000/30*15 = 32000 bytes, and 32000 remain to read.
                int i = idx/30;
                int j = idx%30;
                MjpegPlayIndex pair = DxtWiFi.sdCard.getAudioInfo(i++);
                DXTdebug.debug_brian("play audio");
                track.play();
                while(pair != null)
                {
                    byte buf[] = new byte[pair.len];
                    FileInputStream fis = null;
                    int read = 0;

                    int skip = (int)((float)pair.len/30.0f*j);
                    // Rounded down to an even count so reading starts on a 16-bit sample boundary.
                    skip = skip - skip%2;
                    try {
                        // The file is reopened for each block and positioned at the block offset
                        // plus the skip.
                        fis = new FileInputStream(localFile);
                        fis.skip(pair.offset+skip);
                        read = fis.read(buf, 0, pair.len-skip);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // Written in pieces no larger than the track's buffer, and only while it plays,
                    // so a write never blocks on a track that was paused and flushed.
                    for (int at = 0; at < read && track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING; at += minSize)
                        track.write(buf, at, Math.min(minSize, read - at));
                    try {
                        fis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // The flag is checked after each block is written, so clearing bPlayAudio
                    // stops playback at the next block boundary, not immediately. A paused track or
                    // a null pair from getAudioInfo also ends the loop.
                    if(!bPlayAudio || track.getPlayState() != AudioTrack.PLAYSTATE_PLAYING)
                        break;
                    // Later blocks play from their start.
                    pair = DxtWiFi.sdCard.getAudioInfo(i++);
                    j = 0;
                }
                // Under the lock every pause takes, so none finds the track playing and then released.
                synchronized (MjpegPlayer.class)
                {
                    track.stop();
                    track.release();
                }
                DXTdebug.debug_brian("play audio end");
            }
        }.start();
    }

    /**
     * A finger lift posts message 0, which toggles the controls in local mode.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                DXTdebug.debug_brian("ACTION_UP");
                Message msg = touchHandler.obtainMessage(0, null);
                touchHandler.sendMessage(msg);
                break;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Applies a TouchHandler code on the UI thread: 0 toggles the controls, 1 is auto stop, 2 is
     * start, 3 is the SD layout, and 4 and 5 show and hide the spinner.
     */
    private void setButtonVisible(int index) {
        SeekBar progressBar = (SeekBar) mjpegPlayer.findViewById(R.id.seekBar1);
        SeekBar volProgressBar = (SeekBar) mjpegPlayer.findViewById(R.id.seekBar2);
        ImageView volImage = (ImageView) mjpegPlayer.findViewById(R.id.volImage);
        ImageButton button = (ImageButton) mjpegPlayer.findViewById(R.id.video_playButton);
        ProgressBar loading = (ProgressBar) findViewById(R.id.progressBar1);
        if (index == 0)
        {
            if(bButtonVisible)
            {
                volImage.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                volProgressBar.setVisibility(View.GONE);
                button.setVisibility(View.GONE);
            }
            else
            {
                volImage.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                volProgressBar.setVisibility(View.VISIBLE);
                button.setVisibility(View.VISIBLE);
            }
            bButtonVisible ^= true;
        }
        else if (index == 1)
        {   //Auto stop
            DXTdebug.debug_brian("Progress:"+progressBar.getProgress()+" Max:"+progressBar.getMax());
            // Auto stop applies only if the bar reached the end within one step; max 299 with
            // skipFrame 1 needs progress 298 or more. It shows the play icon, resets playIndex and
            // leaves the player paused.
            if(progressBar.getProgress() >= (progressBar.getMax()-skipFrame))
            {
                button.setImageResource(R.drawable.play);
                bPlayAudio = false;
                playIndex = 0;
                bPlaying = false;
            }
        }
        else if (index == 2)
        {   //Start
            button.setImageResource(R.drawable.pause);
            // Restarts the display loop only if it had ended, as after the video end, where a seek
            // or resume needs a new thread.
            if (!bLive) {
                bLive = true;
                showBMP();
            }
        }
        else if (index == 3)
        {   //For SD card file
            volImage.setVisibility(View.GONE);
            volProgressBar.setVisibility(View.GONE);
            button.setVisibility(View.GONE);
            loading.setVisibility(View.GONE);
        }
        else if (index == 4)
            loading.setVisibility(View.VISIBLE);
        else if (index == 5)
            loading.setVisibility(View.GONE);
    }
}
