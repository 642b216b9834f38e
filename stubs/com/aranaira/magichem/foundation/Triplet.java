// Stand-in for MagiChem's Triplet (that mod can't be had here): only what this mod uses.
package com.aranaira.magichem.foundation;

public class Triplet<A, B, C> {
    private final A first;
    private final B second;
    private final C third;

    public Triplet(A first, B second, C third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }

    public A getFirst() { return first; }
    public B getSecond() { return second; }
    public C getThird() { return third; }
}
