/*
 * Callback interfaces for zero, one or three values, used to hand asynchronous network results
 * back to callers.
 */
package com.quanevik.remotesupport.clients;

public class GenericTypes {
    public interface NoParameterInterface {
        public void func();
    }
    public interface SingleParameterInterface<T> {
        public void func(T result);
    }
    public interface TripleParameterInterface<T,TT,TTT> {
        public void func(T result, TT err, TTT info);
    }
}
