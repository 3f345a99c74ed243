/*
 * Holds one search form field (two flags, a variable, a label, a numeric type and a list of string
 * values) and converts it to and from a named-element binary format. parse reads the elements in a
 * fixed order, then collects "value" elements until the reader reports an end marker. writeTo
 * emits the same names in the same order through StructWriter, placing the values inside a named
 * struct. toString prints the type code as a name.
 */
package unnamed;

import java.util.Vector;

// A search field to go with a search form
public final class SearchField
{
	//--------------------------------------------------------------------------
	// PUBLIC STATIC INTERFACE
	//--------------------------------------------------------------------------

	public static SearchField parse(BinaryReader r)
	{
		// Each readElementNamed consumes the next element, so this order must match the order used
		// in writeTo.
		boolean dataForm=r.readElementNamed("dataFormsField").readElement();
		String var=r.readElementNamed("var").readString();
		String label=r.readElementNamed("label").readString();
		int type=r.readElementNamed("type").readInt();
		boolean required=r.readElementNamed("required").readElement();

		r.readElementNamed("values");
		Vector values=new Vector();
		// peekElement does not consume, so the loop stops at the end element, which the
		// readElementOfType call then consumes. With no values, the list is empty rather than
		// null.
		while (!r.peekElement().isEnd())
		{
			values.addElement(r.readElementNamed("value").readString());
		}
		r.readElementOfType("values",-2);
		return new SearchField(dataForm,var,label,type,required,values);
	}

	//--------------------------------------------------------------------------
	// PUBLIC INSTANCE INTERFACE
	//--------------------------------------------------------------------------

	public SearchField(boolean dataForm,String var,String label,int type,boolean required,Vector values)
	{
		this.dataFormsField=dataForm;
		this.variable=var;
		this.label=label;
		this.type=type;
		this.required=required;
		this.values=values;
	}

	/**
	 * Leaves every field at its default, including values as null.
	 */
	public SearchField()
	{
	}

	public final String toString()
	{
		// Print class and content
		StringBuffer s=new StringBuffer();
		s.append("SearchField[dataFormsField=");
		s.append(dataFormsField);
		s.append(",var=");
		s.append(variable);
		s.append(",label=");
		s.append(label);
		s.append(",type=");
		// Codes 1 to 10 are printed as names and any other code as digits; the values list is not
		// included in the output.
		switch (type)
		{
			case 1:
				s.append("boolean");
				break;
			case 2:
				s.append("fixed");
				break;
			case 3:
				s.append("hidden");
				break;
			case 4:
				s.append("jid-multi");
				break;
			case 5:
				s.append("jid-single");
				break;
			case 6:
				s.append("list-multi");
				break;
			case 7:
				s.append("list-single");
				break;
			case 8:
				s.append("text-multi");
				break;
			case 9:
				s.append("text-private");
				break;
			case 10:
				s.append("text-single");
				break;
			default:
				s.append(type);
				break;
		}
		s.append(",required=");
		s.append(required);
		s.append(']');
		return s.toString();
	}

	public final void writeTo(StructWriter w)
	{
		// Write to struct writer
		w.writeBool("dataFormsField",dataFormsField);
		w.writeUtf16String("var",variable);
		w.writeUtf16String("label",label);
		w.writeUInt("type",type);
		w.writeBool("required",required);
		// The values struct is always written, even when values is null, so parse always finds a
		// "values" element followed by its end marker.
		w.beginNamedStruct("values");
		if (values!=null)
		{
			for (int x=0;x<values.size();x++)
			{
				// A null entry is written as an empty string by writeUtf16String.
				w.writeUtf16String("value",(String)values.elementAt(x));
			}
		}
		w.endNamedStruct();
	}

	/**
	 * Returns null both when there is no list and when the list is empty.
	 */
	public final String getFirstValue()
	{
		// Get value
		return (values!=null && !values.isEmpty()) ? (String)values.elementAt(0):null;
	}

	//--------------------------------------------------------------------------
	// PUBLIC INSTANCE DATA MEMBERS
	//--------------------------------------------------------------------------

	public boolean dataFormsField=false;
	public String variable=null;
	public String label=null;
	public int type=0;
	public boolean required=false;
	/**
	 * Holds the Vector passed to the constructor itself, not a copy.
	 */
	public Vector values=null;
}
