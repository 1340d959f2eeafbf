/*
 * Drives a car along the road held by a RoadView, from InputState for the player or by autopilot
 * toward a lane for rivals. advanceWithInput splits elapsed time into steps of at most 100 units.
 * Each step refreshes track info, picks steering, gear and stall state, and fires any pending
 * action. It then integrates speed, heading, lateral and vertical motion and keeps the car within
 * 20480 of the road edge. affect applies collision effects, and paint picks a sprite frame by
 * depth or by turn angle. A particle burst in static arrays shared by every Vehicle is advanced in
 * step and drawn in paint.
 */
import javax.microedition.lcdui.Graphics;

public class Vehicle extends SceneObject {
    public boolean onGround;
    public boolean frozen;
    public int verticalSpeed;
    public int airGap;
    private boolean boosting;
    private boolean stalled;
    public Frame[] frames;
    private RoadView track;
    public int halfHeight;
    public int steer;
    public int impulse;
    public int headingDegrees;
    public int heading;
    public int gear;
    private int shiftDirection;
    private int shiftTimer;
    private boolean wasFiring;
    public int pendingAction;
    public Object pendingTarget;
    public Vehicle target;
    public boolean autoDrive;
    private int effectTimer;
    public int laneAim;
    public int maxEngine;
    public int driveTime;
    public boolean autoPilot;
    public int lateralOffset;
    private static final int[] particleX = new int[30];
    private static final int[] particleY = new int[30];
    private static final int[] particleVx = new int[30];
    private static final int[] particleVy = new int[30];
    private static final int[] particlePhase = new int[30];
    /**
     * Set by updateParticles and cleared by drawParticles, so the shared particles advance at most
     * once between draws, however many steps run.
     */
    private static boolean particlesBusy;
    private int trackCenter;
    private int trackWidth;
    private int leftEdge;
    private int rightEdge;
    private int roadSlope;

    private Vehicle(RoadView track, Frame[] frames) {
        this.attachTrack(track, frames);
        this.autoDrive = false;
        this.autoPilot = false;
    }

    private Vehicle(RoadView track, Frame[] frames, int laneAim) {
        this.attachTrack(track, frames);
        this.autoDrive = true;
        this.autoPilot = true;
        this.laneAim = laneAim;
        // Rivals always aim for 143360, the same top value as gear 5.
        this.maxEngine = 143360;
    }

    public static Vehicle createPlayer(RoadView track, Frame[] frames) {
        return new Vehicle(track, frames);
    }

    public static Vehicle createRival(RoadView track, Frame[] frames, int laneAim) {
        return new Vehicle(track, frames, laneAim);
    }

    private void attachTrack(RoadView track, Frame[] frames) {
        this.track = track;
        this.frames = frames;
        // frames must hold at least one entry; its height sets how far posY sits above the
        // road surface.
        this.halfHeight = this.frames[0].height >> 1;
        this.reset(0, 0, 0);
    }

    public void reset(int x, int y, int distance) {
        this.targetSpeed = 0;
        this.speed = 0;
        this.stalled = false;
        this.boosting = true;
        this.heading = 0;
        this.headingDegrees = 0;
        this.active = true;
        this.prevX = x;
        this.posX = x;
        this.prevY = y;
        this.posY = y;
        this.prevTrackDistance = distance;
        this.trackDistance = distance;
        this.steer = 0;
        this.shiftDirection = 0;
        this.gear = 0;
        this.verticalSpeed = 0;
        this.airGap = 0;
        // pendingAction -1 means no action. wasFiring starts true, so a fire key already held at
        // reset does not trigger one.
        this.pendingAction = -1;
        this.wasFiring = true;
        this.target = null;
        this.effectTimer = 0;
    }

    public void update(int elapsed) {
        // update passes no input, which step only tolerates when autoPilot is set, so a player
        // must be advanced with advanceWithInput.
        this.advanceWithInput(elapsed, null);
    }

    public void advanceWithInput(int elapsed, InputState input) {
        this.prevX = this.posX;
        this.prevY = this.posY;
        this.prevTrackDistance = this.trackDistance;
        // advance in steps of at most 100 time units
        for(; elapsed >= 100; elapsed -= 100) {
            this.step(100, input);
        }
        if (elapsed > 0) {
            this.step(elapsed, input);
        }
    }

    private void step(int dt, InputState input) {
        // driveTime only grows; paint uses it to animate the lock marker.
        this.driveTime += dt;
        this.shiftTimer += dt;
        if (this.effectTimer > 0) {
            this.updateParticles(dt);
        }
        // Refreshes lateralOffset and roadSlope from the position reached by the previous step.
        this.updateTrackInfo();
        int headingSlope = FixedMath.tanDegrees(this.heading);
        if (this.autoPilot) {
            if (this.onGround) {
                // Aims at trackCenter plus laneAim*(trackWidth-6144)/8192. A laneAim of
                // 4096 aims 3072 inside the right edge; -4096 aims 3072 inside the left edge.
                // Errors within ±1024 are ignored, so it does not jitter around the lane.
                int laneError = this.trackCenter + (this.laneAim * (this.trackWidth - 6144) >> 13) - this.posX;
                int slopeError = this.roadSlope - headingSlope;
                if (laneError < 1024 && laneError > -1024) {
                    laneError = 0;
                }
                // Steering grows with speed>>12 and combines the lane error with 15 times the
                // heading-slope error; airborne cars do not steer.
                this.steer = (this.speed >> 12) * (laneError + slopeError * 15) / 35;
            } else {
                this.steer = 0;
            }
        } else if (input.leftHeld && this.onGround) {
            // Pressing against the current steer drops it at once to a single step in the new
            // direction instead of unwinding it. The rate is 65536 per 1024 time units.
            this.steer = this.steer > 0 ? -(65536 * dt) >> 10 : this.steer - (65536 * dt >> 10);
        } else if (input.rightHeld && this.onGround) {
            this.steer = this.steer < 0 ? 65536 * dt >> 10 : this.steer + (65536 * dt >> 10);
        } else if (this.lateralOffset == 0) {
            this.steer = 0;
        } else {
            this.steer = 0;
        }
        // Off the road, a car whose heading slope points further outward than the road's own slope
        // is nudged back by 4096*dt>>10, which is 400 for a 100-unit step. correcting then allows
        // the lower speed floor below.
        int correcting = 0;
        if (this.lateralOffset < 0) {
            if (headingSlope < this.roadSlope) {
                this.steer += 4096 * dt >> 10;
                correcting = 1;
            }
        } else if (this.lateralOffset > 0 && headingSlope > this.roadSlope) {
            this.steer -= 4096 * dt >> 10;
            correcting = 1;
        }
        // While delay counts down, the impulse stored by affect is added to the steer on every
        // step.
        if (this.delay > 0) {
            this.steer += this.impulse;
        }
        // Steer per step stays within ±3.0.
        if (this.steer > 12288) {
            this.steer = 12288;
        } else if (this.steer < -12288) {
            this.steer = -12288;
        }
        if (this.onGround) {
            if (this.autoPilot) {
                this.targetSpeed = this.maxEngine;
            } else if (input.upHeld) {
                // A shift in the same direction needs shiftTimer above 400, while reversing or
                // releasing the key allows the next shift at once. With 100-unit steps, a held key
                // shifts every 500 units. Gear 3 gives targetSpeed 143360*3/5 = 86016.
                if ((this.shiftDirection != 1 || this.shiftTimer > 400) && this.gear < 5) {
                    ++this.gear;
                    this.shiftDirection = 1;
                    this.targetSpeed = 143360 * this.gear / 5;
                    this.shiftTimer = 0;
                }
            } else if (input.downHeld) {
                if ((this.shiftDirection != -1 || this.shiftTimer > 400) && this.gear > 0) {
                    --this.gear;
                    this.shiftDirection = -1;
                    this.targetSpeed = 143360 * this.gear / 5;
                    this.shiftTimer = 0;
                }
            } else {
                this.shiftDirection = 0;
            }
            if (this.targetSpeed < 0) {
                this.targetSpeed = 0;
            } else if (this.targetSpeed > 143360) {
                this.targetSpeed = 143360;
            }
        }
        if (this.autoPilot) {
            // A rival stalls while its particle effect runs and bit 0 of Main.instance.keyMask is
            // set.
            this.stalled = this.effectTimer > 0 && (Main.instance.keyMask & 1) == 1;
        } else {
            // A player stalls when firing on the ground with no pending action, when frozen in
            // the air, or in gear 0.
            this.stalled = this.onGround && input.fireHeld && this.pendingAction == -1 || !this.onGround && this.frozen || this.targetSpeed == 0;
        }
        // Running past the track length always stalls.
        this.stalled |= this.trackDistance > this.track.getTrackLength();
        // wasFiring holds the previous step's fire state, so a pending action fires only on a
        // new press, not while fire is held. Case 1 sets speed to twice the 143360 cap, and the
        // blend below pulls it back over later steps.
        if (this.pendingAction != -1 && !this.wasFiring && !this.autoPilot && input.fireHeld) {
            switch (this.pendingAction) {
                case 1:
                    this.speed = 286720;
                    break;
                case 2:
                    this.verticalSpeed += 81920;
                    break;
                // pendingTarget must be a Chaser here; lock launches it at this.target.
                case 3:
                    ((Chaser)this.pendingTarget).lock(this.target);
            }
            this.pendingAction = -1;
            this.pendingTarget = null;
        }
        int currentSpeed = this.speed;
        if (dt >= 0) {
            int startY = this.posY;
            int accel = 0;
            // boosting is set by reset. A stalled car below 143360 decelerates by 106496 instead
            // of accelerating.
            if (this.boosting && this.stalled && currentSpeed < 143360) {
                accel -= 106496;
            } else if (this.boosting && currentSpeed < this.targetSpeed) {
                accel += 131072;
            }
            if (currentSpeed > 4096) {
                // Road slope from yTable is scaled down and clamped to ±4096, so it changes
                // acceleration by at most 13*4096 = 53248 either way.
                int slope = this.track.yTable.slopeAt(this.trackDistance) >> 3;
                if (slope < -4096) {
                    slope = -4096;
                } else if (slope > 4096) {
                    slope = 4096;
                }
                accel -= 13 * slope;
            }
            // Drag equals the current speed, so with accel 131072 and no slope the speed would
            // settle at 131072 before the limits below.
            int netAccel = accel - (currentSpeed * 4096 >> 12);
            if (currentSpeed > 0) {
                this.heading += this.steer;
                if (this.heading > 327680) {
                    this.heading = 327680;
                } else if (this.heading < -327680) {
                    this.heading = -327680;
                }
            }
            this.headingDegrees = this.heading >> 12;
            int speedLimit = 143360;
            if (this.airGap < 4096) {
                if (this.lateralOffset != 0) {
                    // Near the ground, each unit off the road costs 7 units of speed limit, so
                    // offset 10000 gives 143360-70000 = 73360. The limit never falls below 4096,
                    // and below 47786 only while correcting.
                    speedLimit -= (this.lateralOffset < 0 ? -this.lateralOffset : this.lateralOffset) * 35 / 5;
                }
                if (speedLimit < 4096) {
                    speedLimit = 4096;
                }
                if (correcting == 0 && speedLimit < 47786) {
                    speedLimit = 47786;
                }
            }
            int newSpeed = currentSpeed + (netAccel * dt >> 10);
            if (newSpeed < 0) {
                newSpeed = 0;
            } else if (newSpeed > speedLimit) {
                newSpeed = speedLimit;
            }
            // Heading is clamped to ±70 degrees only for this divisor, so cos stays near 0.34 or
            // above and the division stays away from zero.
            int clampedHeading = this.headingDegrees;
            if (clampedHeading < -70) {
                clampedHeading = -70;
            } else if (clampedHeading > 70) {
                clampedHeading = 70;
            }
            int headingCos = FixedMath.cosDegrees(clampedHeading << 12);
            if (this.delay > 0) {
                // While delay runs, speed follows newSpeed by only 409/4096 per step instead of
                // 1365/4096, so a knock lasts longer; delay counts down here.
                this.speed = this.speed * 3687 + newSpeed * 409 >> 12;
                this.delay -= dt;
            } else {
                this.speed = this.speed * 2731 + newSpeed * 1365 >> 12;
            }
            int distance = this.speed * dt >> 10;
            // Within ±70 degrees, forward equals distance and sideways is distance*tan(heading). So
            // speed measures progress along the track, not along the heading.
            int forward = distance * FixedMath.cosDegrees(this.headingDegrees << 12) / headingCos;
            int sideways = distance * FixedMath.sinDegrees(this.headingDegrees << 12) / headingCos;
            this.trackDistance += forward;
            this.posX += sideways;
            int previousGap = this.airGap;
            this.posY += this.verticalSpeed * dt >> 10;
            int groundY = this.track.yTable.valueAt(this.trackDistance) + this.halfHeight;
            this.airGap = this.posY - groundY;
            if (this.airGap <= 0) {
                this.airGap = 0;
                this.posY = groundY;
            }
            if (forward > 0 && dt > 0 && this.airGap == 0) {
                // When the car was already on the ground, vertical speed becomes the climb rate
                // since the step began, even downhill. On landing, only a faster upward climb
                // replaces it. Carrying that rate lets a car leave a crest into the air.
                int climbRate = (this.posY - startY << 10) / dt;
                if (previousGap == 0 || climbRate > this.verticalSpeed && climbRate > 0) {
                    this.verticalSpeed = climbRate;
                }
            }
            // Gravity applies every step, 10400 for dt 100; on the ground, the next step's snap to
            // groundY cancels it.
            this.verticalSpeed -= 53248 * dt >> 9;
            this.updateTrackInfo();
            // Track info is refreshed after the move. A car more than 20480 beyond an edge is
            // moved back to exactly 20480, so offset 25000 gives an overshoot of 4520.
            int overshoot = this.lateralOffset > 0 ? this.lateralOffset - 20480 : -20480 - this.lateralOffset;
            if (overshoot > 0) {
                this.posX -= this.lateralOffset > 0 ? overshoot : -overshoot;
            }
        }
        if (this.effectTimer > 0) {
            this.effectTimer -= dt;
        }
        this.wasFiring = !this.autoPilot && input.fireHeld;
    }

    public void affect(SceneObject other, int impulse, int speedBoost) {
        // A rival struck by a free Chaser that targets it starts the particle burst and scores
        // 500, and the impulse and boost are not applied. Any other contact stores the impulse,
        // which step adds to steer while delay is positive, and adds speedBoost. The player scores
        // 50 for touching another Vehicle.
        if (this.autoDrive && other instanceof Chaser && ((Chaser)other).target == this && ((Chaser)other).leader == null) {
            this.initParticles();
            Main.addScore(500);
        } else {
            this.impulse = impulse;
            this.speed += speedBoost;
            if (!this.autoDrive && other instanceof Vehicle) {
                Main.addScore(50);
            }
        }
    }

    public void paint(Graphics graphics) {
        if (this.autoDrive) {
            int depth = this.posZ - 10240;
            // Unlike Chaser, depths from -10240 up to 0 still draw, clamped to frame 0. Only posZ
            // at or below 0, or a depth beyond 126293, is skipped.
            if (this.posZ <= 0 || depth > 126293) {
                return;
            }
            int frameIndex = 9 * FixedMath.sinDegrees(90 * depth / 30) >> 12;
            if (frameIndex < 0) {
                frameIndex = 0;
            } else if (frameIndex >= 10) {
                frameIndex = 9;
            }
            Frame frame = this.frames[frameIndex];
            if (frame != null) {
                this.drawShadow(graphics, frame, this.airGap);
                frame.draw(graphics, this.screenX, this.screenY - frame.anchorY);
                if (this.effectTimer > 0) {
                    this.drawParticles(graphics);
                    return;
                }
            }
        } else {
            if (this.target != null && this.pendingAction == 3) {
                graphics.setColor(16711680);
                // The lock marker shrinks from the full frame height to 16/50 of it and restarts
                // every 35*17 = 595 units of driveTime.
                int size = this.frames[0].image.getHeight() * (50 - this.driveTime / 17 % 35) / 50;
                graphics.drawRect(this.target.screenX - size / 2, this.target.screenY - size / 2, size, size);
            }
            int offsetX = 0;
            int offsetY = 0;
            // The angle sums a term from screenX's distance to the clip centre, the heading in
            // degrees and the road's lateral offset, and is clamped to ±10.
            int angle = -(16777216 / (4096 + FixedMath.exp(-(this.screenX - graphics.getClipWidth() / 2 << 12 - ModelRenderer.precisionShift >> 1))) * 180 >> 12) + 90
                    + (this.heading >> 12) + (this.track.lateralOffset >> 12);
            if (angle < -10) {
                angle = -10;
            }
            if (angle > 10) {
                angle = 10;
            }
            // angle*368640/10 is angle*9 degrees in <<12 form, so ±10 maps to ±90. Angle 0 gives
            // frame 3, 10 gives frame 6 and -10 gives frame 0, so frames needs seven entries.
            int frameIndex = 6 * (2048 + (FixedMath.sinDegrees(angle * 368640 / 10) >> 1)) >> 12;
            Frame frame = this.frames[frameIndex];
            this.drawShadow(graphics, frame, this.airGap);
            frame.draw(graphics, this.screenX, this.screenY - frame.anchorY);
        }
    }

    private void initParticles() {
        // Starts a 5000-unit effect, with phases spread evenly over 0..2047 so particles respawn
        // at staggered times.
        this.effectTimer = 5000;
        for(int index = 0; index < 30; ++index) {
            particleX[index] = Main.nextRandom() % 4096;
            particleY[index] = Main.nextRandom() % 4096;
            particleVx[index] = Main.nextRandom() % 1024 - 512;
            particleVy[index] = Main.nextRandom() % 1024;
            particlePhase[index] = 2048 * index / 30;
        }
    }

    private void updateParticles(int dt) {
        if (!particlesBusy) {
            particlesBusy = true;
            for(int index = 0; index < 30; ++index) {
                // A phase that runs out wraps by 2048 and respawns its particle within ±4096 of
                // the car with a fresh velocity.
                int phase = particlePhase[index] - dt;
                if (phase < 0) {
                    phase += 2048;
                    particleX[index] = Main.nextRandom() % 8192 - 4096;
                    particleY[index] = Main.nextRandom() % 8192 - 4096;
                    particleVx[index] = Main.nextRandom() % 8192 - 4096;
                    particleVy[index] = -Main.nextRandom() % 1024;
                }
                particlePhase[index] = phase;
                particleX[index] += particleVx[index];
                particleY[index] += particleVy[index];
                // Horizontal speed decays to 3960/4096 each step, and vertical speed grows by
                // 4915*dt>>10, which is 480 for a 100-unit step.
                particleVx[index] = particleVx[index] * 3960 >> 12;
                particleVy[index] += 4915 * dt >> 10;
            }
        }
    }

    private void drawParticles(Graphics graphics) {
        // Particle offsets shrink as posZ grows, and scale never drops below 1.
        int scale = (1 << ModelRenderer.precisionShift + 10) / this.posZ;
        if (scale <= 0) {
            scale = 1;
        }
        for(int index = 0; index < 30; ++index) {
            // Colour and size follow the phase: phase>>3 gives the 0..255 blend, and phase>>9
            // gives a size of 0 to 3 scale units, at least one.
            graphics.setColor(BaseCanvas.lerpColor(11141120, 16776992, particlePhase[index] >> 3));
            int size = scale * (particlePhase[index] >> 9);
            if (size < scale) {
                size = scale;
            }
            graphics.fillRect(this.screenX + (particleX[index] * scale >> 12) - (size >> 1), this.screenY - (particleY[index] * scale >> 12) - (size >> 1), size, size);
        }
        // Clearing here lets the next step advance the particles again.
        particlesBusy = false;
    }

    /**
     * lateralOffset is negative left of the left edge, positive right of the right edge, and zero
     * between them. Autopilot reads roadSlope speed/4 ahead, so it steers before a bend
     * arrives.
     */
    public void updateTrackInfo() {
        this.trackCenter = this.track.xTable.valueAt(this.trackDistance);
        this.trackWidth = this.track.widthTable.valueAt(this.trackDistance);
        this.leftEdge = this.trackCenter - (this.trackWidth >> 1);
        this.rightEdge = this.trackCenter + (this.trackWidth >> 1);
        this.roadSlope = this.track.xTable.slopeAt(this.trackDistance + (this.autoPilot ? this.speed >> 2 : 0));
        if (this.posX <= this.leftEdge) {
            this.lateralOffset = this.posX - this.leftEdge;
        } else if (this.posX < this.rightEdge) {
            this.lateralOffset = 0;
        } else {
            this.lateralOffset = this.posX - this.rightEdge;
        }
    }
}
