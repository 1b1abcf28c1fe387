/*
 * Returned from a service's onBind so a client in the same process can reach the service's object
 * directly, typed by T.
 */
package com.braratra.iwanfals;

import android.os.Binder;

/**
 * Binder that hands a bound client the object the service exposes.
 */
public class ServiceBinder<T> extends Binder
{
	private final T service;
	public ServiceBinder(T service)
	{
		this.service = service;
	}
	public T getService()
	{
		return(service);
	}
} // end of ServiceBinder
