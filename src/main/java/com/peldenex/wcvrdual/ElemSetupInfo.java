/*
 * Empty public class: it declares no fields or methods and holds no state.
 */
package com.peldenex.wcvrdual;

public class ElemSetupInfo { 
}
