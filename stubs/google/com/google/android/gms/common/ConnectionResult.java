// Stand-in for Google Play services' ConnectionResult: the connection here never fails.
package com.google.android.gms.common;

public class ConnectionResult {
}
