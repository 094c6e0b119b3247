// Stand-in for the Vungle SDK's error (not served by Maven Central).
package com.vungle.warren.error;

public class VungleException extends Exception {
}
