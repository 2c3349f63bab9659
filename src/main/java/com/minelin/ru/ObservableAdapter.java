package com.minelin.ru;

/**
 * Implemented by objects that can detach themselves from what they observe.
 */
public interface ObservableAdapter {
	 
    /**
     * Removes this object from the list of observers.
     */
    public void removeObserver();
 
}
