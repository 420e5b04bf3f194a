/**
 * A growing list of objects, in the CLDC style: add, clear, the public size and copyInto.
 */
public final class StringList {
	public int size;
	private Object[] items = new Object[8];

	public final void add(Object item) {
		if(this.size == this.items.length) {
			// Capacity doubles from 8, so the ninth add grows it to 16.
			Object[] grown = new Object[this.size * 2];
			System.arraycopy(this.items, 0, grown, 0, this.size);
			this.items = grown;
		}

		this.items[this.size++] = item;
	}

	public final void clear() {
		// The slots are set to null so the list no longer holds the items.
		for(int i = 0; i < this.size; ++i) {
			this.items[i] = null;
		}

		this.size = 0;
	}

	public final void copyInto(Object[] target) {
		// target must hold at least size items.
		System.arraycopy(this.items, 0, target, 0, this.size);
	}
}
