/*
 * Plain holder for an integer id, a high and a low integer value and an optional name; the
 * constructor sets the three numbers, while name stays null until setName is called.
 */
package com.peldenex.wcvrdual;

public class ElemViewInfo { 
	
	private String name;	
	private int id;
	private int hiValue;
	private int loValue;
	
	public ElemViewInfo(int id, int hiValue, int loValue) {
		setId (id);
		setHiValue( hiValue );		
		setLoValue( loValue );				
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public void setId(int id) {
		this.id = id;
	}
	
	public void setHiValue(int hiValue){
		this.hiValue = hiValue;
	}
	
	public void setLoValue(int loValue){
		this.loValue = loValue;
	}

	public String getName() {
		return name;
	}	
	
	public int getid() {
		return id;
	}
	
	public int getHiValue() {
		return hiValue; 
	}

	public int getLoValue() {
		return loValue; 
	}	
}
