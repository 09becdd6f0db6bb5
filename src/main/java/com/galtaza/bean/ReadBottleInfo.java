/*
 * Serializable holder for a response made of a return code, a return message and a plain string
 * data payload, kept in package-visible fields with a getter and a setter each.
 */
package com.galtaza.bean;

import java.io.Serializable;

public class ReadBottleInfo implements Serializable
{

	private static final long serialVersionUID = 1L;
	String retcode;
	String retmean;
	public String getRetcode()
	{
		return retcode;
	}
	public String getData()
	{
		return data;
	}
	public void setData(String data)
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
	String data;
}
