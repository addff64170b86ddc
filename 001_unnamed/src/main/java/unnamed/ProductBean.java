/*
 * Holds a product's id, name, description and item strings, and writes them to a data stream in a
 * version 1 layout that readFrom reads back.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class ProductBean {

	private long id;
	private String name;
	private String description;
	private Vector items;

	public ProductBean() {
		items = new Vector(1);
	}

	public final void writeTo(DataOutputStream out) throws IOException {
		// Layout version; readFrom rejects any other value.
		out.writeShort(1);
		out.writeLong(id);
		Track.writeOptionalString(name, out);
		Track.writeOptionalString(description, out);
		// The count comes before the items so the reader knows how many strings follow.
		out.writeInt(items.size());
		for (int i = 0; i < items.size(); i++) {
			Track.writeOptionalString((String) items.elementAt(i), out);
		}
	}

	public final void readFrom(DataInputStream in) throws IOException {
		short format;
		if ((format = in.readShort()) != 1) throw new IOException(
			"Unsupported product bean format ("+format+")"
		);
		id = in.readLong();
		name = Track.readOptionalString(in);
		description = Track.readOptionalString(in);
		int i;
		// Capacity is at least 1 because the stored count may be zero, and a negative count reads
		// no items.
		items = new Vector((i = in.readInt()) < 1 ? 1 : i);
		for (; --i >= 0; ) addItem(Track.readOptionalString(in));
	}

	public final void setId(long id) {
		this.id = id;
	}
	public final void setName(String _name) {
		this.name = _name;
	}
	public final void setDescription(String string) {
		this.description = string;
	}
	public final void addItem(String item) {
		items.addElement(item);
	}

}
