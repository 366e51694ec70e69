/*
 * A string pair whose equality and hash use only first, while toString returns last. Two cach
 * objects with the same first therefore collide as one key in a map or set, whatever their last.
 */
package com.torveto.entity;

public class cach {
	private String first;
	private String last;
	public cach(String first,String last)
	{	
		this.first=first;
		this.last=last;
	}
	@Override
	public boolean equals(Object obj) {
		if(this==obj){
			return true;
		}
		if(obj.getClass()==cach.class){
			cach pd=(cach)obj;
			return  pd.first.equals(this.first);
		}
		return false;
	}
	
	@Override
	public int hashCode() {
		return this.first.hashCode();
	}
	@Override
	public String toString() {
		return this.last;
	}
	
}
