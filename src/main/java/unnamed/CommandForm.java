/*
 * Keeps the command set of a file-selection list form in step with the selected entry.
 * updateCommands adds or removes three fixed commands depending on whether the selection is a file
 * matching the extension filter, a directory, or nothing usable, and on the form type. A flag word
 * holds two bits. Every setFlag call reapplies the confirm bit by swapping the active command
 * between code 58 and the default code, with matching setCodes values. updateCommandState adds the
 * mark bit from the selection count after the superclass update.
 */
package unnamed;

// File browser form whose commands depend on the selected entry.
public final class CommandForm extends SortableForm
{
	//--------------------------------------------------------------------------
	// PUBLIC INSTANCE INTERFACE
	//--------------------------------------------------------------------------

	public CommandForm(int iconMode,String[] tabExtensions,boolean isSelective,short cancelCode)
	{
		super((short)89,false,CommandForm.modes,true,isSelective);
		formType=iconMode;
		defaultCommandId=cancelCode;
		filterValues=tabExtensions;
		// This must follow the defaultCommandId assignment, because setFlag builds the active
		// command from it; with the bit cleared and no active command yet, it creates the
		// default-code command.
		setFlag(CONFIRM_ENABLED,false);
		confirmCommand=new MenuCommand((short)57,(short)293,4,2);
		secondaryCommand=new MenuCommand((short)62,(short)297,4,1);
		extraCommand=new MenuCommand((short)63,(short)183,4,1);
		setCodes((short)-1,(short)57);
		thumbnails=new EventQueue(THUMBNAIL_MAX_BYTES,50);
	}

	protected final void updateCommands()
	{
		super.updateCommands();
		MarkableListItem curItem=getSelectedItem();
		// These checks guarantee a selected EntryItem with a file before any cast; an empty list
		// or any other item type takes the final branch.
		if (size()>0 && curItem!=null && curItem instanceof EntryItem && ((EntryItem)curItem).getFile()!=null)
		{
			EntryItem ei=(EntryItem)curItem;
			FileEntry fe=ei.getFile();
			if (!fe.isDirectory())
			{
				// This is a file. Allow OK when we match the extension
				if (FolderBrowser.hasExtension(fe,filterValues))
				{
					addCommand(confirmCommand);
				}
				else
				{
					removeCommand(confirmCommand);
				}
				// A file gets secondaryCommand only for form types 1, 2 and 4. Example: for type
				// 3, a matching file shows only confirmCommand.
				if (formType==1 || formType==2 || formType==4)
				{
					addCommand(secondaryCommand);
				}
				else
				{
					removeCommand(secondaryCommand);
				}
				// Each branch removes the commands it does not offer, so moving the selection
				// between a file and a directory leaves no stale command.
				removeCommand(extraCommand);
			}
			else
			{
				// This is a directory
				addCommand(confirmCommand);
				// extraCommand is offered for directories only in form type 3; directories always
				// get confirmCommand regardless of the filter.
				if (formType==3)
				{
					addCommand(extraCommand);
				}
				else
				{
					removeCommand(extraCommand);
				}
				removeCommand(secondaryCommand);
			}
		}
		else
		{
			// No usable entry selected
			removeCommand(confirmCommand);
			removeCommand(secondaryCommand);
			removeCommand(extraCommand);
		}
	}

	public final int getFormType()
	{
		return formType;
	}

	public final void setConfirmEnabled(boolean enable)
	{
		setFlag(CONFIRM_ENABLED,enable);
	}

	protected final void updateCommandState()
	{
		super.updateCommandState();
		// The mark bit is set while at least one item is marked. Because setFlag always re-checks
		// the confirm bit, this call may also swap the active command.
		setFlag(MARK_SELECTED,selectedCount!=0);
	}

	//--------------------------------------------------------------------------
	// PRIVATE INSTANCE METHOD
	//--------------------------------------------------------------------------

	private final void setFlag(int flag,boolean value)
	{
		// Only the given bit changes; the other bits keep their values.
		if (value)
		{
			stateFlags|=flag;
		}
		else
		{
			stateFlags&=~flag;
		}
		CommandForm temp=this;
		boolean vFlag=(stateFlags&CommandForm.CONFIRM_ENABLED)>0;
		// The active command is replaced only when its code differs from the wanted one, so
		// repeated calls in the same state leave the command list untouched.
		if (vFlag && (temp.activeCommand==null || temp.activeCommand.code!=58))
		{
			temp.removeCommand(temp.activeCommand);
			temp.activeCommand=new MenuCommand((short)58,(short)277,2,1);
			// With confirm enabled, the first code becomes 58 to match the new active command; the
			// second stays 57 in both states.
			temp.setCodes((short)58,(short)57);
			temp.addCommand(temp.activeCommand);
		}
		else
		{
			if (!vFlag && (temp.activeCommand==null || temp.activeCommand.code!=temp.defaultCommandId))
			{
				temp.removeCommand(temp.activeCommand);
				temp.activeCommand=new MenuCommand(temp.defaultCommandId,(short)277,2,1);
				// These values are the same ones the constructor sets, restoring the
				// disabled-state codes.
				temp.setCodes((short)-1,(short)57);
				temp.addCommand(temp.activeCommand);
			}
		}
	}
	// Flag constants

	private static final int CONFIRM_ENABLED=0x1;
	/**
	 * The two bits are distinct, so both can be held in stateFlags at once.
	 */
	private static final int MARK_SELECTED=0x2;
	/**
	 * This table is passed to the superclass constructor and matches the form types 1 to 4 tested
	 * in updateCommands.
	 */
	private static final short[] modes={1,2,3,4};
	// larger image files are shown with their icon
	private static final int THUMBNAIL_MAX_BYTES=65536;

	//--------------------------------------------------------------------------
	// PRIVATE INSTANCE INTERFACE
	//--------------------------------------------------------------------------

	private int stateFlags=0;
	/**
	 * Compared against 1 to 4 in updateCommands to choose secondaryCommand and extraCommand.
	 */
	private final int formType;
	private final MenuCommand confirmCommand;
	private final MenuCommand secondaryCommand;
	private final MenuCommand extraCommand;
	/**
	 * The only command recreated at runtime; the other three are built once in the constructor.
	 */
	private MenuCommand activeCommand;
	private final short defaultCommandId;
	/**
	 * Extension list handed to FolderBrowser.hasExtension to decide whether a file may be
	 * confirmed.
	 */
	private final String[] filterValues;
}
