/*
 * Holds an enabled flag and a target item; both constructors ignore their arguments.
 */
package unnamed;

final class StateEntry {

	public boolean enabled;
	public TextItem target; 

	private StateEntry(MenuList menu) {
		super();
	}

	StateEntry(MenuList m, StateEntry p) {
		this(m);
	}

}
