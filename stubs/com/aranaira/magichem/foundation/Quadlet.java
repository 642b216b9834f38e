// Stand-in for MagiChem's Quadlet (that mod can't be had here): only what this mod uses.
package com.aranaira.magichem.foundation;

public class Quadlet<A, B, C, D> {
    private final A first;
    private final B second;
    private final C third;
    private final D fourth;

    public Quadlet(A first, B second, C third, D fourth) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    public A getFirst() { return first; }
    public B getSecond() { return second; }
    public C getThird() { return third; }
}
