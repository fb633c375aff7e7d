/*
 * Observer for the API calls; subclasses handle onNext, onError and onComplete.
 */
package com.obbetia.ApartmentLock.http;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

public abstract class SampleObserver<T> implements Observer<T> {
    @Override
    public void onSubscribe(Disposable d) {
    }
}
