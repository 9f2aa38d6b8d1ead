package com.lordeTia.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Locale;

import org.junit.jupiter.api.Test;
import org.springframework.context.NoSuchMessageException;
import org.springframework.context.support.StaticMessageSource;

class ResolvableMessageContextTest {

    @Test
    void resolvesItsKeyAndArgumentsThroughTheMessageSourceInTheReadersLocale() {
        StaticMessageSource messages = new StaticMessageSource();
        messages.addMessage("error.tableSizeLimit", Locale.ENGLISH, "Table has {0} records, the licence allows {1}.");
        messages.addMessage("error.tableSizeLimit", Locale.GERMAN, "Tabelle hat {0} Datensätze, erlaubt sind {1}.");

        ResolvableMessageContext context = ResolvableMessageContext.of("error.tableSizeLimit", 120, 100);

        assertEquals("Table has 120 records, the licence allows 100.", messages.getMessage(context, Locale.ENGLISH));
        assertEquals("Tabelle hat 120 Datensätze, erlaubt sind 100.", messages.getMessage(context, Locale.GERMAN));
    }

    @Test
    void unknownKeyHasNoDefaultAndFails() {
        ResolvableMessageContext context = ResolvableMessageContext.of("error.unknown");

        assertThrows(NoSuchMessageException.class, () -> new StaticMessageSource().getMessage(context, Locale.ENGLISH));
    }
}
