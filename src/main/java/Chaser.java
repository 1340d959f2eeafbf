/*
 * Rides on top of a leader Vehicle until lock sends it along the road after a target SceneObject.
 * It then steers toward that target, and it is handed back to the RoadView through recycleCar when
 * affect reports contact with the target. attach sets or clears the leader and zeroes motion, and
 * lock only works while a leader is attached. update splits elapsed time into steps of at most 100
 * units, and each step either copies the leader's position or integrates free motion.
 */
import javax.microedition.lcdui.Graphics;

public class Chaser extends SceneObject {
    private Frame[] frames;
    private RoadView track;
    private int halfHeight;
    public int steerRate;
    public int headingDegrees;
    public int heading;
    public Vehicle leader;
    public SceneObject target;
    public int timer;

    public Chaser(RoadView track, Frame[] frames) {
        this.track = track;
        this.frames = frames;
        // frames needs at least one entry; half its height is the gap kept above the road and
        // above the leader.
        this.halfHeight = this.frames[0].height >> 1;
        this.attach(null);
    }

    public void attach(Vehicle leader) {
        this.targetSpeed = 0;
        this.speed = 0;
        this.heading = 0;
        this.headingDegrees = 0;
        this.active = true;
        if (leader != null) {
            this.posX = leader.posX;
            this.posY = leader.posY;
            this.trackDistance = leader.trackDistance;
        }
        this.steerRate = 0;
        this.leader = leader;
        this.timer = 5000;
    }

    public void lock(SceneObject target) {
        // Launches 20480 faster than the leader toward the 204800 cap and keeps the leader's
        // heading. Clearing leader makes step switch to free motion.
        if (this.leader != null) {
            this.target = target;
            this.speed = this.leader.speed + 20480;
            this.targetSpeed = 204800;
            this.headingDegrees = this.leader.headingDegrees;
            this.heading = this.leader.heading;
            this.steerRate = 0;
            this.leader = null;
        }
    }

    public void update(int elapsed) {
        this.prevX = this.posX;
        this.prevY = this.posY;
        this.prevTrackDistance = this.trackDistance;
        // advance in steps of at most 100 time units
        for(; elapsed >= 100; elapsed -= 100) {
            this.step(100);
        }
        if (elapsed > 0) {
            this.step(elapsed);
        }
    }

    private void step(int dt) {
        if (this.leader == null) {
            this.timer -= dt;
            boolean steerLeft = false;
            boolean steerRight = false;
            if (this.target != null) {
                // Track distance to the target, wrapped into 0..segLength-1.
                int ahead = (this.target.trackDistance - this.trackDistance) % this.track.segLength;
                if (ahead < 0) {
                    ahead += this.track.segLength;
                }
                // Beyond 4096 ahead, X is projected that far along the heading and compared with a
                // ±3072 window around the target's X.
                if (ahead > 4096) {
                    int projectedX = this.posX + (FixedMath.sinDegrees(this.headingDegrees << 12) * ahead >> 12);
                    if (projectedX > this.target.posX + 3072) {
                        steerLeft = true;
                    } else if (projectedX < this.target.posX - 3072) {
                        steerRight = true;
                    }
                }
            }
            if (steerLeft) {
                // steerRate ramps by 5600 for a 100-unit step, up to ±16384, and snaps to zero
                // once the projection is inside the window.
                this.steerRate -= 57344 * dt >> 10;
                if (this.steerRate < -16384) {
                    this.steerRate = -16384;
                }
            } else if (steerRight) {
                this.steerRate += 57344 * dt >> 10;
                if (this.steerRate > 16384) {
                    this.steerRate = 16384;
                }
            } else {
                this.steerRate = 0;
            }
            int currentSpeed = this.speed;
            if (dt >= 0) {
                int accel = 0;
                if (currentSpeed < this.targetSpeed) {
                    accel += 147456;
                }
                // Drag is a quarter of the speed, so the pull of 147456 alone would balance only
                // at 589824, above the 204800 cap.
                int netAccel = accel - (currentSpeed * 1024 >> 12);
                if (currentSpeed > 0) {
                    this.heading += this.steerRate;
                    // heading is degrees shifted left by 12, so this keeps it within ±40 degrees.
                    if (this.heading > 163840) {
                        this.heading = 163840;
                    } else if (this.heading < -163840) {
                        this.heading = -163840;
                    }
                }
                this.headingDegrees = this.heading >> 12;
                int newSpeed = currentSpeed + netAccel * dt / 1000;
                if (newSpeed < 0) {
                    newSpeed = 0;
                } else if (newSpeed > 204800) {
                    newSpeed = 204800;
                }
                // Speed moves about a third of the way to newSpeed on each step (1365/4096 new,
                // 2731/4096 old).
                this.speed = this.speed * 2731 + newSpeed * 1365 >> 12;
                int distance = this.speed * dt / 1000;
                int forward = distance * FixedMath.cosDegrees(this.headingDegrees << 12) >> 12;
                int sideways = distance * FixedMath.sinDegrees(this.headingDegrees << 12) >> 12;
                this.trackDistance += forward;
                this.posX += sideways;
                // posY drops by speed*dt>>10 and is floored at road height plus halfHeight, so
                // after launch it settles from the leader onto the road.
                this.posY -= this.speed * dt >> 10;
                if (this.posY < this.track.yTable.valueAt(this.trackDistance) + this.halfHeight) {
                    this.posY = this.track.yTable.valueAt(this.trackDistance) + this.halfHeight;
                }
            }
        } else {
            // While attached it has the same X, sits above the leader by the leader's half frame
            // height plus its own, and stays 409 behind on the track.
            this.posX = this.leader.posX;
            this.posY = this.leader.posY + this.leader.frames[0].height / 2 + this.halfHeight;
            this.trackDistance = this.leader.trackDistance - 409;
        }
    }

    public void affect(SceneObject other, int impulse, int speedBoost) {
        // Only a free object touching its own target is recycled; other contacts, or contact while
        // still attached, are ignored.
        if (other == this.target && this.leader == null) {
            this.track.recycleCar(this);
        }
    }

    public void paint(Graphics graphics) {
        int depth = this.posZ - 10240;
        // 90*depth/30 is 3*depth, passed to sinDegrees in the same <<12 degree form used for
        // headings. Depth 40960 gives 30 degrees, sine 2048, and frame 9*2048>>12 = 4.
        if (depth > 0 && depth <= 126293) {
            int frameIndex = 9 * FixedMath.sinDegrees(90 * depth / 30) >> 12;
            if (frameIndex < 0) {
                frameIndex = 0;
            } else if (frameIndex >= 10) {
                frameIndex = 9;
            }
            Frame frame = this.frames[frameIndex];
            if (frame != null) {
                frame.draw(graphics, this.screenX, this.screenY - frame.anchorY);
            }
        }
    }
}
