/*
 * Checks that printVersion on a freshly built App returns exactly the string "1.0.0".
 */
package com.app.aim;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class AppTest {

    @Test
    void printVersionReturnsTheVersionResource() throws Exception {
        assertEquals("1.0.0", new App().printVersion());
    }
}
