package app.lambdas;

import functions.Producer;

/**
 * Hands out the value it captured; kind tells the lambda sites apart.
 */
public final class KeyLambda implements Producer {
    public final int kind;
    public final Object captured;

    public KeyLambda(int kind, Object captured) {
        this.kind = kind;
        this.captured = captured;
    }

    @Override
    public Object produce() {
        return captured;
    }
}
