// Stand-in for Google Play services' AutocompleteFilter: no filtering here.
package com.google.android.gms.location.places;

public class AutocompleteFilter {
}
