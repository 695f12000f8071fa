/**
 * The Null class represents the missing Object.
 *
 */
final class NullSentinel {

    NullSentinel() {
    }

    /**
     * Returns true, if Null is compared.
     *
     * @param obj to be compared against.
     * @return true if equal to this.
     */
    public final boolean equals(Object obj) {
        return (obj == null || obj == this);
    }

    /**
     * Return the word null.
     *
     * @return the word null.
     */
    public final String toString() {
        return "null";
    }
}
