// Stands in for Google Play services' Api (the Play services app is a host program that isn't here): names an API
// added to a GoogleApiClient; the stand-in client needs nothing from it.
package com.google.android.gms.common.api;

public final class Api {
}
