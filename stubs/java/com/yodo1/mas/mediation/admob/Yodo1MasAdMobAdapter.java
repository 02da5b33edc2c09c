package com.yodo1.mas.mediation.admob;

import stubs.StubAdapter;

/**
 * Stand-in for the admob network adapter (outside code); see StubAdapter.
 */
public class Yodo1MasAdMobAdapter extends StubAdapter {
}
