/**
 * Five held flags, four directions and fire; copyFrom copies each from another.
 */
public class InputState
{
    public boolean leftHeld,rightHeld,upHeld,downHeld,fireHeld;
    
    public void copyFrom( InputState s )
    {
	leftHeld  = s.leftHeld;
	rightHeld = s.rightHeld;
	upHeld    = s.upHeld;
	downHeld  = s.downHeld;
	fireHeld  = s.fireHeld;
    }
}
