/*
 * LinkedList that keeps at most limit elements by dropping from the head once add pushes the size
 * past it. It also renders its contents without the surrounding brackets.
 */
package com.ctrip.ubt.mobile.util;

import android.text.TextUtils;

import java.util.LinkedList;

public class LimitedQueue<E> extends LinkedList<E> {

	private static final long serialVersionUID = 1L;
	private int limit;
 
	public LimitedQueue(int limit) {
		this.limit = limit;
	}
 
	@Override
	public synchronized boolean add(E o) {
		super.add(o);
		// The oldest entries leave from the front: with limit 3, adding d to [a, b, c] gives [b,
		// c, d]. A limit of 0 or less leaves the queue empty after each add.
		while (size() > limit) { super.remove(); }
		return true;
	}
	
	@Override
	public synchronized boolean remove(Object obj){
		return super.remove(obj);
	}
	
	@Override
	public synchronized E remove(int index){
		return super.remove(index);
	}
	
	@Override
	public synchronized E removeLast(){
		return super.removeLast();
	}
	
	@Override
	public E getLast(){
		if(super.isEmpty())
			return null;
		
		return super.getLast();
	}
	
	public String getQueueString(){
		String queueString = "";
		
		try
		{		
			queueString = this.toString();
			if(!TextUtils.isEmpty(queueString)){
				// Strips the brackets from toString: [a, b] becomes "a, b", and [] becomes "".
				queueString = queueString.substring(1, queueString.length() - 1);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return queueString;
	}
}
