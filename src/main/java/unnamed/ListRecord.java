package unnamed;

import java.util.Vector;

public final class ListRecord
{
  private String name;
  public String title;
  public String description;
  public int index;
  public Vector items;
  
  public ListRecord(RosterIq iq)
  {
    this.name = null;
    this.title = null;
    this.description = null;
    this.index = -1;
    this.items = null;
  }
}
