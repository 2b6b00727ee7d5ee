/*
 * Stand-in for Play Core's tasks (com.google.android.play:core), a store library that no package
 * registry here serves: the result of a review request.
 */
package com.google.android.play.core.tasks;

public abstract class Task<ResultT> {

    public abstract Task<ResultT> addOnCompleteListener(OnCompleteListener<ResultT> listener);

    public abstract boolean isSuccessful();

    public abstract ResultT getResult();
}
