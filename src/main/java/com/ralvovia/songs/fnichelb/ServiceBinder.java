/*
 * Wraps an object of any type in a Binder: the constructor stores the reference, and getService
 * hands the same reference back.
 */
package com.ralvovia.songs.fnichelb;

import android.os.Binder;

// Handed to clients bound in the same process, so that they can call the service directly.
public class ServiceBinder<T> extends Binder
{
    private final T service;

    public ServiceBinder( T service )
    {
        this.service = service;
    }

    public T getService()
    {
        return service;
    }
}
