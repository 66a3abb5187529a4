package com.zenvatia.whatsfake.observer;

import java.util.Observable;

public class ProfileNameObservable extends Observable {

    // Static member holds only one instance of the ProfileNameObservable class
    private static final ProfileNameObservable instance = new ProfileNameObservable();

    // ProfileNameObservable prevents any other class from instantiating
    private ProfileNameObservable(){ }

    // Provide Global point of access to the ProfileNameObservable
    public static ProfileNameObservable getInstance(){
        return instance;
    }

    /**
     * setChanged comes first because Observable only notifies after a change is flagged. Observers
     * get no argument and must call getName to read the new value.
     */
    public void setName(String name) {
        this.name = name;
        setChanged();
        notifyObservers();
    }

    public String getName() {
        return this.name;
    }

    private String name;

}
