// Stand-in for the AdColony SDK's app options (not served by Maven Central).
package com.adcolony.sdk;

public class AdColonyAppOptions {
}
