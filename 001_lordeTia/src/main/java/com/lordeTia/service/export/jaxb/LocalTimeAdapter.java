/*
 * Maps XML text to a Joda LocalTime by parsing the string, and back by the time's toString.
 */
package com.lordeTia.service.export.jaxb;

import jakarta.xml.bind.annotation.adapters.XmlAdapter;

import org.joda.time.LocalTime;

/**
 * JAXB Adapter between string and {@link LocalTime}.
 */
public class LocalTimeAdapter extends XmlAdapter<String, LocalTime> {

    @Override
    public LocalTime unmarshal(String input) throws Exception {
        return new LocalTime(input);
    }

    @Override
    public String marshal(LocalTime localTime) throws Exception {
        // A null time throws NullPointerException here.
        return localTime.toString();
    }

}
