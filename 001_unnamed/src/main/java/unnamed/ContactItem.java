/*
 * Keeps a label plus LabelValue entries, each pairing a caption with a number that getSelectedIcon
 * uses to index an icon table shared by all items. addEntry keeps entries in ascending
 * getValueText order, and the selection index stepped by moveSelection chooses which entry's
 * caption and icon are reported. A checked flag is kept separately, and the no-argument
 * constructor produces a blank item with an empty label.
 */
package unnamed;

import java.util.Vector;

// a menu entry holding one or more selectable labelled values.
public final
class ContactItem
{
	/**
	 * Static, so one table serves every item; it is read with each entry's value as the index.
	 */
	private static short[] iconList;

	private String label;
	private Vector entries;
	private boolean checked;
	private int selectedIndex;
	private boolean blank;



	//--------------------------------------------------------------------------------
	public static
	void setIconList( short[] icons ) {

		// Rejects null and any table of fewer than six icons.
		if ( icons == null ) throw new Error( "setIconList: icons cannot be null" );
		if ( icons.length < 6 ) throw new Error( "setIconList: icons wrong length" );
		iconList = icons;
	}



	//--------------------------------------------------------------------------------
	public static
	ContactItem createSingle( String label ) {

		// The no-argument constructor makes the item blank, so its own label is empty and the
		// given string goes into its single entry with value 0.
		ContactItem item = new ContactItem();
		LabelValue lv = new LabelValue( item, label, 0 );
		item.entries = new Vector( 1 );
		item.entries.addElement( lv );
		return item;
	}



	//--------------------------------------------------------------------------------
	public
	ContactItem( String label ) {

		// A null label becomes "(name)" and is then trimmed like any other.
		if ( label == null ) label = "(name)";
		this.label = label.trim();
		checked = false;
		selectedIndex = 0;
		blank = false;
	}



	//--------------------------------------------------------------------------------
	public
	ContactItem(  ) {

		label = "";
		checked = false;
		selectedIndex = 0;
		blank = true;
	}



	//--------------------------------------------------------------------------------
	public final
	String getLabel(  ) {

		return label;
	}



	//--------------------------------------------------------------------------------
	public final
	boolean isChecked(  ) {

		return checked;
	}



	//--------------------------------------------------------------------------------
	public final
	boolean toggleChecked(  ) {

		return checked = !checked;
	}



	//--------------------------------------------------------------------------------
	public final
	void setChecked( boolean value ) {

		checked = value;
	}



	//--------------------------------------------------------------------------------
	public final
	boolean isBlank(  ) {

		return blank;
	}



	//--------------------------------------------------------------------------------
	public final
	int getEntryCount(  ) {

		if ( entries == null ) return 0;
		return entries.size();
	}



	//--------------------------------------------------------------------------------
	public final
	void addEntry( String value, int valueX ) {

		// The list is created on the first add, so getEntryCount reports 0 until then.
		if ( entries == null ) entries = new Vector( 1 );

		LabelValue entry = new LabelValue( this, value, valueX );

		String text = entry.getValueText();
		// Insertion sort: the entry goes before the first entry that compares greater, so equal
		// texts land after the existing ones. For example, adding "Mobile" to "Home","Work" places
		// it at index 1.
		for ( int a=0; a<entries.size(); a++ ) {

			LabelValue le = (LabelValue) entries.elementAt( a );

			if ( text.compareTo( le.getValueText() ) < 0 ) {

				entries.insertElementAt( entry, a );
				return;
			}
		}

		entries.addElement( entry );
	}



	//--------------------------------------------------------------------------------
	public final
	String getSelectedCaption(  ) {

		// Needs at least one entry. selectedIndex is not moved when addEntry inserts ahead of it,
		// so the selection follows the position, not the entry.
		LabelValue entry = (LabelValue) entries.elementAt( selectedIndex );
		return entry.text;
	}



	//--------------------------------------------------------------------------------
	public final
	short getSelectedIcon(  ) {

		LabelValue entry = (LabelValue)entries.elementAt( selectedIndex );

		int x = entry.value;
		// With no table, or an index outside it, the icon is 0.
		if ( iconList != null && x >= 0 && x < iconList.length ) return iconList[ x ];
		return 0;
	}



	//--------------------------------------------------------------------------------
	public final
	void moveSelection( int offset ) {

		// Wraps at either end: -1 from index 0 goes to the last entry, and +1 past the last goes
		// to 0.
		selectedIndex += offset;

		if ( offset < 0 ) {

			if ( selectedIndex < 0 ) selectedIndex = entries.size() - 1;
		}
		else
		if ( offset > 0 ) {

			if ( selectedIndex >= entries.size() ) selectedIndex = 0;
		}
	}



	//--------------------------------------------------------------------------------
	public final
	String describe(  ) {

		String val;

		// Uses the first entry in sorted order, not the selected one. With no entries, a single
		// space is used.
		if ( entries != null ) val = ( (LabelValue) entries.elementAt( 0 ) ).text;
		else val = " ";

		StringBuffer buffer = new StringBuffer();
		// A blank item shows three spaces in place of its label, and the whole result is
		// uppercased, e.g. "Bob / home" becomes "BOB / HOME".
		return ( buffer.append( this.blank ? "   " : label ).append( " / " ).append( val ).toString() ).toUpperCase();
	}


}
