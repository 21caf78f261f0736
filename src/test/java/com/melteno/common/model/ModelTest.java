/*
 * Checks that a Gson built with DoubleTypeAdapterFactory reads primitive double fields from JSON
 * numbers and from number strings, while boxed Double fields stay with Gson's own adapter.
 */
package com.melteno.common.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.melteno.common.model.event.DoubleTypeAdapterFactory;

import org.junit.Test;

public class ModelTest {
    static class Prices {
        double price;
        double other = 7;
        Double boxed;
    }

    @Test
    public void readsPrimitiveDoublesFromNumbersAndStrings() {
        Gson gson = new GsonBuilder().registerTypeAdapterFactory(new DoubleTypeAdapterFactory()).create();
        // The padded string " 2.5 " still reads as 2.5, so surrounding spaces are trimmed before
        // parsing.
        Prices p = gson.fromJson("{\"price\":\" 2.5 \",\"other\":1.25}", Prices.class);
        assertEquals(2.5, p.price, 0);
        assertEquals(1.25, p.other, 0);
        // An empty string reads as null, which leaves the primitive field at its default.
        assertEquals(7, gson.fromJson("{\"other\":\"\"}", Prices.class).other, 0);
        try {
            gson.fromJson("{\"price\":\"abc\"}", Prices.class);
            throw new AssertionError("abc must not read as a number");
        } catch (NumberFormatException expected) {
        }
        // Boxed Double is left to Gson's own adapter.
        try {
            gson.fromJson("{\"boxed\":\"\"}", Prices.class);
            throw new AssertionError("boxed Double is not handled by the factory");
        } catch (RuntimeException expected) {
        }
        assertNull(gson.fromJson("{}", Prices.class).boxed);
        // Writing is unchanged: 3 comes back as 3.0, other keeps its initializer 7, and the null
        // boxed field is left out because Gson skips nulls by default.
        assertEquals("{\"price\":3.0,\"other\":7.0}", gson.toJson(gson.fromJson("{\"price\":3}", Prices.class)));
    }
}
