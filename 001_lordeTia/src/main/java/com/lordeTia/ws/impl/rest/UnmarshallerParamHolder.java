/*
 * Holds UnmarshallerData per thread: a value set on one thread is returned only to that thread and
 * stays there until it is replaced, since nothing removes it.
 */
package com.lordeTia.ws.impl.rest;

import com.lordeTia.ws.unmarshaller.data.UnmarshallerData;

import org.springframework.stereotype.Component;

@Component
public class UnmarshallerParamHolder {

    private final ThreadLocal<UnmarshallerData> unmarshallerData = new ThreadLocal<>();

    public void setUnmarshallerData(UnmarshallerData unmarshallerData) {
        this.unmarshallerData.set(unmarshallerData);
    }

    public UnmarshallerData getUnmarshallerData() {
        return unmarshallerData.get();
    }

}
