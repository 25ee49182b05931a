/*
 * Holds four fixed integer resource identifiers as shared compile-time constants.
 */
package app.resourceids;

public final class ResourceIds {

    public final static int firstResourceId = 2131231478;
    public final static int secondResourceId = 2131231480;
    public final static int thirdResourceId = 2131231488;
    public final static int fourthResourceId = 2131231489;

}
