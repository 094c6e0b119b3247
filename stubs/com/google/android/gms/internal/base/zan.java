// Stand-in for Google Play services' compiler-made access tag of zao's private constructor (not served by Maven Central).
package com.google.android.gms.internal.base;

final class zan {
}
