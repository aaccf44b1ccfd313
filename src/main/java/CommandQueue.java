import java.util.Vector;

public class CommandQueue{

	boolean pending;
	int pendingCount;
	public Vector events = new Vector(); 

	public void clear()
	{
		int eventCount = events.size();

		for(int i = 0; i < eventCount; ++i)
		{
			removeEvent();
		}

		pending = false;
		pendingCount = 0;
	}

	public void addEvent(byte type)
	{
		addEvent(type, 0, 0, 0);
	}

	public void addEvent(byte type, int param1)
	{
		addEvent(type, param1, 0, 0);
	}

	public void addEvent(byte type, int param1, int param2, int param3)
	{
		int[] value = new int[4];
		
		value[0] = type;
		value[1] = param1;
		value[2] = param2;
		value[3] = param3;

		events.addElement(value);
	}

	public boolean hasEvents()
	{
		return events.size() > 0;
	}

	public int[] peekEvent()
	{
		return (int[]) events.firstElement();
	}

	public void removeEvent()
	{
		events.removeElementAt(0);
	}

	public void reset()
	{
		pending = false;
		pendingCount = 0;

		removeEvent();
	}

	public void setPending()
	{
		pending = true;
	}
}
