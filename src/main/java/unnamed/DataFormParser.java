/*
 * Builds a DataForm from an XMPP data-form element, and sendForm passes that form to an
 * ElementListener. parseForm walks the reported, field and item children in that order and creates
 * one ResultData per field element, which parseField then fills. Each item's rows are grouped in
 * their own VectorHolder. An instance only keeps a private copy of a byte array.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

public class DataFormParser {
  public byte[] bytes;

  public DataFormParser(byte[] bytes) {
    this(bytes, bytes.length);
  }

  /**
   * Copies the first length bytes, so later changes to the caller's array don't show here. A
   * length beyond the source size makes System.arraycopy throw IndexOutOfBoundsException, and a
   * null array fails at bytes.length in the one-argument constructor.
   */
  public DataFormParser(byte[] bytes, int length) {
    this.bytes = new byte[length];
    System.arraycopy(bytes,0,this.bytes,0,length);
  }

  public byte[] getBytes() {
    return bytes;
  }

  private DataFormParser() {
  }

  public static void sendForm(ElementListener listener,XmlElement form) {
    listener.onDataForm( parseForm(form) );
  }

  /**
   * Each Vector on the form stays null until the first matching child appears, so a form with no
   * field elements leaves form.fields null rather than empty.
   */
  public static DataForm parseForm(XmlElement xml) {
    String type = xml.getAttribute("type");
    DataForm form = new DataForm();
    // the form type is checked but not stored
    if (!"cancel".equals(type) && !"form".equals(type) && !"result".equals(type)) {
      "submit".equals(type);
    }
    XmlElement title = xml.findChild("title");
    if ( title != null) {
      title.getText();
    }
    // Every child of reported is taken whatever its element name, while the loop below keeps only
    // children named field.
    XmlElement reported = xml.findChild("reported");
    if (reported != null) {
      Vector children = reported.getChildList();
      Enumeration elements = children.elements();
      while (elements.hasMoreElements()) {
        XmlElement element = (XmlElement)elements.nextElement();
        ResultData field = form.newResultData();
        if (form.reported == null) form.reported = new Vector();
        form.reported.addElement(field);
        parseField(field, element, form);
      }
    }
    Vector children = xml.getAllChildrenByName("field");
    Enumeration elements = children.elements();
    while (elements.hasMoreElements()) {
      XmlElement element = (XmlElement)elements.nextElement();
      ResultData field = form.newResultData();
      if (form.fields == null) form.fields = new Vector();
      form.fields.addElement(field);
      parseField(field, element,form);
    }
    // Each item becomes one row: a VectorHolder tied to the form, holding one ResultData per child
    // element in document order.
    children = xml.getAllChildrenByName("item");
    elements = children.elements();
    while (elements.hasMoreElements()) {
      XmlElement element = (XmlElement)elements.nextElement();
      VectorHolder records = new VectorHolder(form);
      if (form.items == null) form.items = new Vector();
      form.items.addElement( records );
      Vector list = element.getChildList();
      Enumeration fields = list.elements();
      while (fields.hasMoreElements()) {
        XmlElement field = (XmlElement)fields.nextElement();
        ResultData record = form.newResultData();
        if (records.items == null) records.items = new Vector();
        records.items.addElement(record);
        parseField(record,field,form);
      }
    }
    return form;
  }

  /**
   * Fills the ResultData in place: the label attribute goes to title, var goes to label, and the
   * type name becomes a numeric code in size.
   */
  public static void parseField(ResultData field,XmlElement element,DataForm form) {
      field.title = element.getAttribute("label");
      field.label = element.getAttribute("var");
      String fieldType = element.getAttribute("type");
      // Type names map to codes 1 to 10 in the order tested, so "list-single" gives 7. An absent
      // or unknown type leaves size at whatever it held before.
      if ( "boolean".equals(fieldType) ) {
        field.size = 1;
      } else if ( "fixed".equals(fieldType) ) {
        field.size = 2;
      } else if ( "hidden".equals(fieldType) ) {
        field.size = 3;
      } else if ( "jid-multi".equals(fieldType) ) {
        field.size = 4;
      } else if ( "jid-single".equals(fieldType) ){
        field.size = 5;
      } else if ( "list-multi".equals(fieldType) ) {
        field.size = 6;
      } else if ( "list-single".equals(fieldType) ) {
        field.size = 7;
      } else if ( "text-multi".equals(fieldType) ) {
        field.size = 8;
      } else if ( "text-private".equals(fieldType) ) {
        field.size = 9;
      } else if ( "text-single".equals(fieldType) ) {
        field.size = 10;
      }
      XmlElement description = element.findChild("desc");
      if (description != null) {
        description.getText();
      }
      // Only the presence of a required child matters, since its content is not read.
      XmlElement required = element.findChild("required");
      if (required != null) {
        field.active = true;
      }
      // Value texts are appended in document order, so a field with three value children ends with
      // three entries.
      Vector items = element.getAllChildrenByName("value");
      Enumeration content = items.elements();
      while (content.hasMoreElements()) {
        XmlElement value = (XmlElement)content.nextElement();
        String valueText = value.getText();
        if (field.entries == null) field.entries = new Vector();
        field.entries.addElement(valueText);
      }
      // Each option child adds one Settings2, tied to the form, to extras.
      items = element.getAllChildrenByName("option");
      content = items.elements();
      while (content.hasMoreElements()) {
        XmlElement option = (XmlElement)content.nextElement();
        Settings2 settings = new Settings2(form);
        if (field.extras == null) field.extras = new Vector();
        field.extras.addElement(settings);
        option.getAttribute("label");
        XmlElement value = option.findChild("value");
        if (value != null) {
          value.getText();
        }
      }
  }

}
