package com.teltabex.bts.ringtones;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to local clients of AudioService and AudioCacheService; it gives them the service
 * instance through a weak reference, so a leaked binder does not keep the service alive.
 */
public class ServiceBinder<T extends Service> extends Binder {
  public final WeakReference<T> serviceRef;

  public ServiceBinder(T service) {
    // get() may return null once nothing else holds the service, so clients must check it.
    serviceRef = new WeakReference<T>(service);
  }
}
