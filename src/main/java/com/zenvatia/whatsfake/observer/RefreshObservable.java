package com.zenvatia.whatsfake.observer;

import java.util.Observable;

public class RefreshObservable extends Observable {

    // Static member holds only one instance of the RefreshObservable class
    private static final RefreshObservable instance = new RefreshObservable();

    // RefreshObservable prevents any other class from instantiating
    private RefreshObservable(){ }

    // Provide Global point of access to the RefreshObservable
    public static RefreshObservable getInstance(){
        return instance;
    }

    /**
     * Marks the state changed each time so every call reaches all observers, even when nothing
     * else differs.
     */
    public void notifyRefresh() {
        setChanged();
        notifyObservers();
    }

}
