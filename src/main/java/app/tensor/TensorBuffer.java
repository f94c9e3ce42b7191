/*
 * Holds a flat float array sized to the product of a shape's dimensions, and keeps the shape for
 * rank and per-dimension queries. Reshaping swaps in a new array of the new product size and
 * copies over the leading values, truncating or zero-padding. The nested calculator computes that
 * product and rejects an empty shape.
 */
package app.tensor;

import kotlin.collections.ArraysKt;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class TensorBuffer {
    public static final SizeCalculator companion = new SizeCalculator((DefaultConstructorMarker) null);
    private float[] data;
    private int[] shape;
    private int size;

    public TensorBuffer(int[] shape) {
        Intrinsics.checkNotNullParameter(shape, "shape");
        this.shape = shape;
        // A shape of {2, 3, 4} gives size 24 and 24 zero-filled floats.
        this.size = SizeCalculator.getSize(companion, shape);
        this.data = new float[this.size];
    }

    // Keeps as many existing values as fit into the new size.
    public final void reshape(int[] shape) {
        Intrinsics.checkNotNullParameter(shape, "shape");
        this.shape = shape;
        int newSize = SizeCalculator.getSize(companion, shape);
        float[] newData = new float[newSize];
        // Growing from {2, 3} to {4, 3} copies the 6 old values and leaves 6 zeros; shrinking to
        // {2, 2} keeps the first 4.
        System.arraycopy(this.data, 0, newData, 0, Math.min(this.size, newSize));
        this.data = newData;
        this.size = newSize;
    }

    /**
     * Returns the live backing array, so writes through it change the buffer's contents.
     */
    public final float[] getData() {
        return this.data;
    }

    public final int getDim(int i) {
        return this.shape[i];
    }

    public final int getRank() {
        return this.shape.length;
    }

    public static final class SizeCalculator {
        // Product of all dimensions.
        private final int product(int[] values) {
            boolean empty;
            if (values.length == 0) {
                empty = true;
            } else {
                empty = false;
            }

            if (empty) {
                throw new UnsupportedOperationException("Empty array can't be reduced.");
            } else {
                int result = values[0];
                int i = 1;

                for(int lastIndex = ArraysKt.getLastIndex(values); i <= lastIndex; ++i) {
                    result *= values[i];
                    if (i == lastIndex) {
                        break;
                    }
                }

                return result;
            }
        }

        private SizeCalculator() {
        }

        public SizeCalculator(DefaultConstructorMarker marker) {
            this();
        }

        public static final int getSize(SizeCalculator calculator, int[] shape) {
            return calculator.product(shape);
        }
    }
}
