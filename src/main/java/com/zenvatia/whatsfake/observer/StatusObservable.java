package com.zenvatia.whatsfake.observer;

import java.util.Observable;

public class StatusObservable extends Observable {

    // Static member holds only one instance of the StatusObservable class
    private static final StatusObservable instance = new StatusObservable();

    // StatusObservable prevents any other class from instantiating
    private StatusObservable(){ }

    // Provide Global point of access to the StatusObservable
    public static StatusObservable getInstance(){
        return instance;
    }

    /**
     * setChanged is needed before notifyObservers, otherwise Observable skips notifying. Observers
     * get no argument and have no getter for the value.
     */
    public void setStatus(String status) {
        this.status = status;
        setChanged();
        notifyObservers();
    }

    private String status;

}
