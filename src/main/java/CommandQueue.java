/*
 * A FIFO queue of int[4] events, each holding a type and three parameters, stored in a Vector. It
 * also carries a pending flag and a waitRemaining counter that finishEvent and clear reset.
 * peekEvent reads the head without removing it, and finishEvent removes it.
 */
import java.util.Vector;

public class CommandQueue{

	boolean pending;
	int waitRemaining;
	public Vector events = new Vector(); 

	public void clear()
	{
		// The size is taken once, because each removeEvent shrinks the Vector.
		int eventCount = events.size();

		for(int i = 0; i < eventCount; ++i)
		{
			removeEvent();
		}

		pending = false;
		waitRemaining = 0;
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
		int[] event = new int[4];
		
		// The byte type is widened to int; unused parameters stay 0.
		event[0] = type;
		event[1] = param1;
		event[2] = param2;
		event[3] = param3;

		events.addElement(event);
	}

	public boolean hasEvents()
	{
		return events.size() > 0;
	}

	public int[] peekEvent()
	{
		// Vector.firstElement throws on an empty queue, so check hasEvents first.
		return (int[]) events.firstElement();
	}

	public void removeEvent()
	{
		events.removeElementAt(0);
	}

	public void finishEvent()
	{
		pending = false;
		waitRemaining = 0;

		removeEvent();
	}

	public void setPending()
	{
		pending = true;
	}
}
