/*
 * Serializable holder for a response made of a return code, a return message and a nested Data
 * object, kept in package-visible fields with getters and setters; toString prints all three
 * values.
 */
package com.galtaza.bean;

import java.io.Serializable;

/**
 * 
 * @Title PickupBottleInfo.java  
 */
public class PickupBottleInfo implements Serializable
{

	private static final long serialVersionUID = 1L;
	String retcode;
	String retmean;
	public String getRetcode()
	{
		return retcode;
	}
	public Data getData()
	{
		return data;
	}
	public void setData(Data data)
	{
		this.data = data;
	}
	@Override
	public String toString()
	{
		return "PickupBottleInfo [retcode=" + retcode + ", retmean=" + retmean
				+ ", data=" + data + "]";
	}
	public void setRetcode(String retcode)
	{
		this.retcode = retcode;
	}
	public String getRetmean()
	{
		return retmean;
	}
	public void setRetmean(String retmean)
	{
		this.retmean = retmean;
	}
	Data data;
}
