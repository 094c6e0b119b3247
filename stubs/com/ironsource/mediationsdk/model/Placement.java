// Stand-in for the IronSource SDK's ad placement (not served by Maven Central).
package com.ironsource.mediationsdk.model;

public class Placement {
}
