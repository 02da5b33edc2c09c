package com.yodo1.mas.mediation.applovin;

import stubs.StubAdapter;

/**
 * Stand-in for the APPLOVIN mediation adapter (outside code); see StubAdapter.
 */
public class Yodo1MasAppLovinMaxAdapter extends StubAdapter {
}
