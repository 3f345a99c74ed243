/*
 * Holds a name, jid, nickname, index and item list; the constructor ignores its argument and
 * starts the index at -1.
 */
package unnamed;

import java.util.Vector;

public final class ListRecord
{
  private String name;
  public String jid;
  public String nickname;
  public int index;
  public Vector items;
  
  public ListRecord(RosterIq iq)
  {
    this.name = null;
    this.jid = null;
    this.nickname = null;
    this.index = -1;
    this.items = null;
  }
}
