/*
 * Two constructors that ignore their arguments; the class holds no fields or state.
 */
package unnamed;

public final
class Placeholder
{
	//--------------------------------------------------------------------------------
	public Placeholder( long id, String name, Attachment attachment ) {

	}



	//--------------------------------------------------------------------------------
	public Placeholder() {

	}

}
