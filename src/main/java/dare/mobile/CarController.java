/*
 * Drives one car body per frame. Input methods set the flags for accelerating, braking, turning,
 * handbrake and nitro. update turns these flags into an engine, gearbox, drift and braking model
 * that moves the body and turns its heading, then calls updateEffects, which reads the surface
 * under the car, triggers vibration, and builds skid-mark segments and smoke or nitro particles.
 * The collision callbacks canMoveBetween and canCrossBetween push the body out of contact, cut
 * speed and set an impulse that update lets decay over later frames. parseArguments and setTuning
 * have to run before initialize, because initialize turns the parsed stats and the tuning into the
 * physics factors.
 */
package dare.mobile;

import java.util.Random;
import java.util.Vector;

public class CarController extends Controller
{
  /**
   * Parsed stat until initialize runs; afterwards acceleration itself is not read again, and
   * accelerationFactor carries its effect.
   */
  private int acceleration;
  private double posX;
  private double posY;
  private int maxSpeed;
  private int brakes;
  /**
   * Holds the parsed handling stat after parseArguments, but initialize overwrites it with the
   * steering factor 0.7 + stat / 90, so getHandling reports the factor after that point.
   */
  private double handling;
  private String extraArgs;
  private int mass = 1000;
  private int power = 180;
  private String accelerationDescription = "8.1";
  private String motorType = "L4";
  private int cost;
  private int tuning;
  private int startX;
  private int startY;
  private int startAngle;
  /**
   * Index into the node list of a DataBlock, stored as a byte; nextWaypoint moves it along a
   * randomly chosen edge.
   */
  private byte waypoint = 0;
  /**
   * Gear shown to the player; update sends -2 while reversing below speed 0.2 with gear 0, and -1
   * for any other case where the gear is 0.
   */
  private byte displayGear = -1;
  private double impulseX;
  private double impulseY;
  /**
   * These four defaults are replaced in initialize, except that nitroPower also starts as the
   * parsed stat before tuning is applied.
   */
  private double accelerationFactor = 62.0;
  private double topSpeedLevel = 70.0;
  private double brakeFactor = 65.0;
  private double nitroPower = 30.0;
  /**
   * Stored nitro from 0 to 10000; startNitro needs at least 1000 to arm.
   */
  private int nitroAmount = 0;
  private int redline = 6200;
  private int maxTuning = 0;
  private double timeScale = 1.0;
  private double driftDirection = 0.0;
  private double slipAngle = 0.0;
  private double surfaceFriction = 1.0;
  private double driftFactor = 0.0;
  private double wobbleState = 0.0;
  private double wobbleOffset = 0.0;
  private double spinState = 0.0;
  /**
   * 1 drives forward, 0 is neutral while a change of direction is pending, and -1 is reverse.
   */
  private int direction = 1;
  private double firstGearRatio = 1.8;
  private double secondGearRatio = 1.5;
  private double thirdGearRatio = 1.25;
  private double fourthGearRatio = 1.0;
  private double fifthGearRatio = 0.9;
  private double reverseRatio = 1.65;
  private int gear = 1;
  private double gearRatio = 3.0;
  /**
   * With the default topSpeedLevel of 70 this is 2.3 - 0.28 = 2.02, and maxRpm below is 6000 +
   * 1050 = 7050; initialize recomputes both.
   */
  private double driveRatio = 2.3 - topSpeedLevel / 250.0;
  private int wheelRpm = 800;
  private int engineRpm = 800;
  private int rpm = 800;
  private int maxRpm = MathUtil.round(6000.0 + topSpeedLevel * 15.0);
  /**
   * Set to 0 for shiftDelay frames after each gear change; update applies engine drive only while
   * this is 1.
   */
  private int clutch = 1;
  /**
   * Each of these four delays is -1 while idle; update counts it down by one each frame and takes
   * its action when it reaches 0.
   */
  private int accelerateDelay = -1;
  private int reverseDelay = -1;
  private int shiftDelay = -1;
  private int spinDelay = -1;
  private double heading = 0.0;
  private double rollingResistance = 0.01;
  private int displayRpm = 0;
  private double enginePower = 0.0;
  private double headingCorrection = 0.0;
  private double speed = 0.0;
  private double moveAngle = 0.0;
  public boolean accelerating = false;
  public boolean braking = false;
  public boolean turningLeft = false;
  public boolean turningRight = false;
  public boolean handbrake = false;
  private double snapAngle;
  private int frameIndex;
  private int skidLevel = 0;
  private int nitroActive = 0;
  private boolean nitroRequested = false;
  private boolean frontSkid = false;
  private boolean rearSkid = false;
  private boolean frontTrailActive = false;
  private boolean rearTrailActive = false;
  private int frontSkidFrames = 0;
  private int rearSkidFrames = 0;
  private int lastSkidLevel = 0;
  private int lastNitroActive = 0;
  private int rearLength = 50;
  private int frontLength = 50;
  private int carWidth = 25;
  private int rearRadius;
  private int frontRadius;
  private int wheelAngle = 23;
  /**
   * Indices 0 and 1 are the rear wheels and 2 and 3 the front wheels; the last positions are the
   * starting points for particle trails.
   */
  private int[] wheelX = new int[4];
  private int[] wheelY = new int[4];
  private int[] lastWheelX = new int[4];
  private int[] lastWheelY = new int[4];
  private double headingDelta = 0.0;
  private double moveAngleDelta = 0.0;
  private double skidDistance = 0.0;
  private double velocityX;
  private double velocityY;
  private boolean colliding = false;
  /**
   * Counts colliding frames; it is reset only after a run of collision-free frames, and collisions
   * with other cars each take one off it.
   */
  int collisionCount = 0;
  private int collisionFreeFrames = 0;
  int recoveryPhase = 0;
  boolean recoverRight = false;
  int recoveryHeading = 0;
  int recoveryDistance = 0;
  int recoveryX;
  int recoveryY;
  private boolean autoAccelerate = true;
  double recoveryTravelled = 0.0;
  private boolean remoteControlled = false;
  private ShortPoint targetPoint;
  private Vector collectedObjects = new Vector(10);
  private int flashTimer = 0;
  private int nameWidth;
  private String name;
  private String lapLabel;
  public CharBuffer nameBuffer;
  public CharBuffer lapBuffer;
  private int lastX;
  private int lastY;
  private int cooldown = 0;
  private double rawSlipAngle;
  private double previousSpeed;
  private double previousHeading;
  private double previousMoveAngle;
  private int surfaceId;
  private int rumble;
  private int collisionFrames = 0;
  private double brakeForce;
  /**
   * Number of frames a wheel keeps drawing its mark after it stops skidding.
   */
  private static int trailDelay = 4;
  private int accelerationStat = 50;
  private int maxSpeedStat = 50;
  private int brakesStat = 50;
  private int handlingStat = 50;
  private double accelerationRating;
  private double speedRating;
  private double weightRating;
  double brakeRating;
  private double handlingRating;
  double overallRating;
  /**
   * Next slot to overwrite in the 40-slot ring of skid marks.
   */
  private int nextSkidMark;
  /**
   * Per wheel, the slot in skidMarks of the mark that wheel is currently extending, or -1 when it
   * has none.
   */
  private int[] wheelSkidMark = new int[4];
  ClipRegion[] skidMarks = new ClipRegion[40];
  private static Random random = new Random();
  private static int skidSegmentLength = 36;
  /**
   * Each ring holds 50 particles; both stay null unless initEffects finds effects turned on.
   */
  Particle[] foregroundParticles = null;
  Particle[] backgroundParticles = null;
  private int foregroundIndex = 0;
  private int backgroundIndex = 0;
  /**
   * Parser cursor shared by readToken calls: the start of the next token and the scan position.
   */
  private int tokenStart = 0;
  private int tokenEnd = 0;

  /**
   * The list is cleared before raceManager fills it, so it holds only the results for the latest
   * target point.
   */
  final void collectObjects(RaceManager raceManager, ShortPoint p)
  {
    targetPoint = p;
    collectedObjects.removeAllElements();
    raceManager.collectReachable(targetPoint, true, collectedObjects);
  }

  final Vector getCollectedObjects()
  {
    // Returns the field itself, so later calls to collectObjects change what a caller holds.
    return collectedObjects;
  }

  final void startFlash()
  {
    // update also counts flashTimer down once per frame, as tickFlash does.
    flashTimer = 50;
  }

  final void tickFlash() {
    if (flashTimer > 0) {
      flashTimer -= 1;
    }
  }

  final boolean isFlashing() {
    if (flashTimer > 0) {
      return true;
    }
    return false;
  }

  /**
   * Width is at least 9 because the time display writes positions 0 to 8. The lap buffer is the
   * label plus four characters, laid out as "label L/T", with digits at length+1 and length+3; for
   * "LAP" the buffer is seven characters, such as "LAP 2/3". lapLabel has to be set here before
   * setLapCounter can find those positions.
   */
  final void initLabels(String name, String lapText)
  {
    nameWidth = (name.length() < 9 ? 9 : name.length());
    nameBuffer = new CharBuffer(nameWidth);
    lapBuffer = new CharBuffer(lapText.length() + 4);

    lapLabel = lapText;
    this.name = name;

    char[] temp = lapBuffer.getChars();
    lapText.getChars(0, lapText.length(), temp, 0);
    temp[lapText.length()] = ' ';
    temp[(lapText.length() + 1)] = ' ';
    temp[(lapText.length() + 2)] = '/';
    temp[(lapText.length() + 3)] = ' ';
  }

  // writes the two single digits of the "label X/Y" text
  public final void setLapCounter(int lap, int totalLaps)
  {
    lapBuffer.writeNumber(lap, 1, lapLabel.length() + 1, 1);

    lapBuffer.writeNumber(totalLaps, 1, lapLabel.length() + 3, 1);
  }

  // shows the name right aligned, or "-MM:SS:hh" for a positive time in milliseconds
  public final void setTimeDisplay(int n)
  {
    char[] chars = nameBuffer.getChars();
    if (n <= 0) {
      // A name shorter than the width gets leading spaces; for "Bob" with width 9 the offset is 6,
      // giving six spaces and then the name.
      int offset = nameWidth - name.length();
      for (int i = 0; i < nameWidth; i++) {
        if (i >= offset) {
          chars[i] = name.charAt(i - offset);
        }
        else {
          chars[i] = ' ';
        }
      }
      return;
    }
    for (int i = 0; i < nameWidth; i++) {
      chars[i] = ' ';
    }
    // For 83456 ms: hundredths = 456 / 10 = 45, seconds = 23456 / 1000 = 23, minutes = 1, so the
    // buffer reads "-01:23:45".
    int hundredths = n % 1000 / 10;
    int seconds = n % 60000 / 1000;
    int minutes = n / 60000;

    chars[6] = ':';
    chars[3] = ':';

    MathUtil.formatNumber(hundredths, chars, 2, 7, 2);
    MathUtil.formatNumber(seconds, chars, 2, 4, 2);
    MathUtil.formatNumber(minutes, chars, 2, 1, 2);

    chars[0] = '-';
  }

  final int getLastX()
  {
    return lastX;
  }

  final int getLastY()
  {
    return lastY;
  }

  final boolean update(Body body, Level level)
  {
    // Read each frame; most per-frame changes below are multiplied by this scale, and speed is
    // divided by it where it is compared with fixed thresholds.
    timeScale = Game.getTimeScale();
    // While on, accelerating follows the other inputs: it is true unless braking, handbrake or
    // reverse is active, whatever pressAccelerate and releaseAccelerate set.
    if (autoAccelerate) {
      accelerating = (!braking && !handbrake && direction >= 0);
    }
    skidLevel = 0;
    // Position before this frame's move; canMoveBetween uses it as the body centre.
    lastX = body.getPixelX();
    lastY = body.getPixelY();
    brakeForce = brakeFactor * timeScale;

    if (cooldown > 0) {
      cooldown--;
    }

    // colliding is set by the collision callbacks since the last update and cleared near the end
    // of update. collisionFrames counts the current run of contact, and above 20 the collision
    // push triples. collisionCount is cleared on the 26th clear frame in a row.
    if (colliding) {
      collisionFrames += 1;
      collisionCount += 1;
      collisionFreeFrames = 0;
    }
    else {
      collisionFrames = 0;
      if (collisionFreeFrames < 25)
        collisionFreeFrames += 1;
      else {
        collisionCount = 0;
      }
    }

    if (accelerateDelay >= 0) {
      // Finishes a change to forward: direction becomes 1 and a drift side of +1 or -1 is chosen.
      // abs(nextInt % 2) gives 0 or 1, 0 is turned into -1, and steering overrides the random
      // pick.
      if (accelerateDelay == 0 && accelerating) {
        direction = 1;
        accelerating = true;
        driftDirection = Math.abs(random.nextInt() % 2);
        if (driftDirection == 0.0) {
          driftDirection = -1.0;
        }
        if (turningLeft)
          driftDirection = -1.0;
        if (turningRight)
          driftDirection = 1.0;
      }
      accelerateDelay -= 1;
    }
    if (reverseDelay >= 0) {
      // Reverse engages only if the brake is still held and the car is not accelerating when the
      // delay expires.
      if (reverseDelay == 0 && braking && !accelerating) {
        direction = -1;
      }
      reverseDelay -= 1;
    }
    if (shiftDelay >= 0) {
      if (shiftDelay == 0) {
        // Ends the gap after a shift, so engine drive resumes.
        clutch = 1;
      }
      shiftDelay -= 1;
    }
    if (spinDelay >= 0) {
      if (spinDelay == 0) {
        // Ends the spin phase that began when spinState became 2.
        spinState = 0.0;
      }
      spinDelay -= 1;
    }
    if (flashTimer > 0) {
      flashTimer -= 1;
    }
    // A remote car ignores its inputs and brakes towards rest: negative speed accelerates,
    // positive speed brakes, and both stop within 0.1 of zero.
    if (remoteControlled)
    {
      if (Math.abs(speed) > 0.1) {
        if (speed < 0.0) {
          accelerating = true;
        } else {
          braking = true;
        }
      }
      else {
        accelerating = false;
        braking = false;
      }
    }
    // Angle between where the car points and where it moves, folded into 0..180 and capped at 90.
    // Heading 350 with moveAngle 10 gives 340, which folds to 20.
    rawSlipAngle = Math.abs(heading - moveAngle);

    if (rawSlipAngle > 180.0)
      rawSlipAngle = (360.0 - rawSlipAngle);
    if (rawSlipAngle > 90.0) {
      rawSlipAngle = 90.0;
    }

    // Grows with the square of slip: 30 degrees gives 10 and 90 gives 90. It feeds rolling
    // resistance, and above 45 (about 63.6 degrees of slip) all four wheels mark.
    int slipSquared = MathUtil.round(rawSlipAngle * rawSlipAngle / 90.0);
    slipAngle = rawSlipAngle;
    if (speed > 25.0)
      displayRpm -= 250;
    slipAngle = rawSlipAngle;
    // The slip used for drift is capped at 22.5 and forced to 22.5 when steering near the rev
    // limit without braking, which raises driftFactor.
    if (slipAngle > 22.5) {
      slipAngle = 22.5;
    }
    if (turningLeft && !braking && rpm > maxRpm - 900) {
      slipAngle = 22.5;
    }
    if (turningRight && !braking && rpm > maxRpm - 900) {
      slipAngle = 22.5;
    }
    double steerRate;
    // How fast moveAngle swings towards heading. It falls with speed, giving 1000 at normalized
    // speed 21, and is clamped to 150 from about 38.9 upwards. A spin uses the full 2000.
    if (spinState == 0.0) {
      steerRate = MathUtil.round(2000.0 - speed * 1000.0 / timeScale / 21.0);
    }
    else {
      steerRate = 2000.0;
    }
    if ((steerRate < 150.0) && (speed > 0.0)) {
      steerRate = 150.0;
    }

    if (!handbrake) {
      // Rises with engine power and slip, falls with speed and handling, and is quartered in
      // reverse. The handbrake skips this formula because the handbrake block sets its own value.
      // Above 2, acceleration takes the drift path.
      driftFactor = (1.0 / (1.0 + Math.abs(speed / timeScale)) * 13.0 * (enginePower / timeScale) * (1.0 + slipAngle / 6.0) / handling * surfaceFriction * 2.0 /
        (direction == -1 ? 4 : 1));
    }

    // Capped at 22, then halved when the player steers against the drift side.
    if (driftFactor > 22.0) {
      driftFactor = 22.0;
    }
    if (turningRight && driftDirection == -1.0) {
      driftFactor /= 2.0;
    }
    if (turningLeft && driftDirection == 1.0) {
      driftFactor /= 2.0;
    }
    // Polynomial in normalized speed v: 25 * v * (v / 15 - v * v / 150 + 7.833). At v = 10 it is
    // 1958, which with handling 1.256 steers about 2.46 degrees per frame. It is clamped to 0
    // above about 39.6, and for negative v it is negative, so steering is mirrored in reverse.
    double turnSpeed = 25.0 * (speed / timeScale) * (
      speed / timeScale / 15.0 - speed / timeScale * (speed / timeScale) / 150.0 + 7.833);
    if ((turnSpeed < 0.0) && (speed > 0.0)) {
      turnSpeed = 0.0;
    }
    // A spin flagged in the previous frame becomes phase 2 for 8 / timeScale frames; then
    // spinDelay returns it to 0.
    if (spinState == 1.0) {
      spinState = 2.0;
      spinDelay = MathUtil.round(8.0 / timeScale);
    }
    // During phase 2 with the throttle off, the car keeps rotating and sliding sideways, and brake
    // and handbrake each divide the slide by 3.5.
    if (!accelerating && spinState == 2.0) {
      heading -= enginePower * driftFactor * driftDirection / 3.0;

      double angle = Math.toRadians(heading + 90.0);
      double shift = driftFactor / 5.0 * driftDirection * enginePower / (1.0 + (braking ? 2.5 : 0.0)) / (1.0 + (handbrake ? 2.5 : 0.0));

      posX += Math.cos(angle) * shift;
      posY -= Math.sin(angle) * shift;
    }

    // Saved before this frame changes them, for the deltas and the reversal check in
    // updateEffects.
    previousHeading = heading;
    previousMoveAngle = moveAngle;
    previousSpeed = speed;
    // Free engine revs fall by 200 * timeScale per frame towards the idle 800; revving against
    // brakes and skidding push them up again.
    if (engineRpm > 800) {
      engineRpm -= MathUtil.round(200.0 * timeScale);
    }
    if (accelerating && clutch == 1) {
      if (gear == 0) {
        gear = 1;
      }
      if (braking || handbrake) {
        engineRpm += MathUtil.round(200.0 * timeScale);
      }
      // Rolling backwards while accelerating works as a brake: full brakeForce at 0 slip, and half
      // of it at 45 degrees.
      if (speed < -1.0)
      {
        speed += brakeForce / ((rawSlipAngle + 45.0) / 45.0);
      }
      else if (driftFactor > 2.0)
      {
        if (spinState == 0.0) {
          // Drift path: thrust along heading is divided by driftFactor, by friction, and by 9 or
          // 11 when the brake or handbrake is held.
          double push = enginePower / (1.0 + rawSlipAngle / 65.0) / driftFactor / surfaceFriction / (1 + (braking ? 8 : 0)) / (1 + (handbrake ? 10 : 0));

          double angle = Math.toRadians(heading);
          velocityX += Math.cos(angle) * push;
          velocityY -= Math.sin(angle) * push;
          speed = Math.sqrt(velocityX * velocityX + velocityY * velocityY);
          if (speed > 0.5) {
            moveAngle = Math.toDegrees(MathUtil.angle(0, 0, MathUtil.round(velocityX * 100.0), MathUtil.round(velocityY * 100.0)));
          }
        }

        if (!colliding)
        {
          // Sideways slide: heading rotates and the body moves perpendicular to it by the same
          // amount, signed by driftDirection. The amount is divided by friction squared, so
          // friction 2 gives a quarter. It is skipped while in contact.
          double angle = Math.toRadians(heading + 90.0);
          double shift = enginePower / timeScale * driftFactor * driftDirection / 3.0 / (surfaceFriction * surfaceFriction) / (1 + (braking ? 3 : 0)) / (1 + (handbrake ? 3 : 0));
          heading -= shift;
          posX += Math.cos(angle) * shift;
          posY -= Math.sin(angle) * shift;
        }

        skidLevel = 1;

        // Enough slip, drift and power flag a spin, which the next update turns into phase 2.
        if (slipAngle > 21.0 && driftFactor > 15.0 && enginePower > 0.35 * timeScale)
        {
          spinState = 1.0;
          engineRpm += MathUtil.round(100.0 * timeScale);
        }
        if (spinState == 1.0)
        {
          // abs(nextInt % 20) == 1 holds for remainders 1 and -1, about one frame in twenty. The
          // wobble can only run in the frame that set spinState to 1.
          if (Math.abs(random.nextInt() % 20) == 1)
          {
            wobbleState = 1.0;
            wobbleOffset = 1.0;
          }
          // The wobble pushes the body forward along heading. The offset grows by enginePower / 2
          // per frame past 2.6, then shrinks below 1 and stops.
          if (wobbleState > 0.0) {
            double angle = Math.toRadians(heading);
            posX += Math.cos(angle) * wobbleOffset;
            posY -= Math.sin(angle) * wobbleOffset;
            if (wobbleState == 1.0) {
              wobbleOffset += enginePower / 2.0;
            }
            if (wobbleState == 2.0) {
              wobbleOffset -= enginePower / 2.0;
            }
            if ((wobbleOffset > 2.6) && (wobbleState == 1.0)) {
              wobbleState = 2.0;
            }
            if ((wobbleOffset < 1.0) && (wobbleState == 2.0)) {
              wobbleState = 0.0;
            }
          }
        }
      } else {
        // Grip path: thrust goes along heading, reduced by slip so that 65 degrees halves it.
        // moveAngle is taken from the velocity, scaled by 100 before rounding so the direction
        // keeps its resolution, and only above speed 0.5.
        double angle = Math.toRadians(heading);

        double slipLoss = 1.0 + rawSlipAngle / 65.0;
        velocityX += Math.cos(angle) * enginePower / surfaceFriction / slipLoss;
        velocityY -= Math.sin(angle) * enginePower / surfaceFriction / slipLoss;
        speed = Math.sqrt(velocityX * velocityX + velocityY * velocityY);
        if (speed > 0.5) {
          moveAngle = Math.toDegrees(MathUtil.angle(0, 0, MathUtil.round(velocityX * 100.0), MathUtil.round(velocityY * 100.0)));
        }

        skidLevel = 0;
        // Heavy slip under real power marks the skid as level 2 instead of level 1.
        if (rawSlipAngle > 25.0 && enginePower > 0.18)
        {
          skidLevel = 2;
        }
      }
    } else {
      skidLevel = 0;
    }

    if (braking)
    {
      if (speed > 0.5) {
        // cos(slip in radians; 57.32 is degrees per radian) times speed is the forward part of the
        // motion. Above 3 the full brake applies, and a third of a slip-scaled brake is always
        // added.
        if (Math.cos(rawSlipAngle / 57.32) * speed > 3.0)
        {
          speed -= brakeForce / surfaceFriction;
        }
        speed -= brakeForce / ((rawSlipAngle + 45.0) / 45.0) / 3.0;
        double angle = Math.toRadians(moveAngle);
        velocityX = MathUtil.round(speed * Math.cos(angle));
        velocityY = MathUtil.round(-speed * Math.sin(angle));
      }
      else if (direction == -1)
      {
        engineRpm += MathUtil.round(130.0 * timeScale);
        moveAngle = heading;
        double reversePush = enginePower / (1.0 + driftFactor) / surfaceFriction * 1.2;
        speed -= reversePush;
        if (driftFactor > 2.0)
        {
          skidLevel = 1;
        }
      }
    }
    if (turningLeft) {
      heading += turnSpeed / 1000.0 * handling * timeScale;
    }
    if (turningRight) {
      heading -= turnSpeed / 1000.0 * handling * timeScale;
    }

    // A single wrap into 0..360 per frame, which holds as long as a frame changes the angles by
    // less than 360.
    if (moveAngle > 360.0) {
      moveAngle -= 360.0;
    }
    if (moveAngle < 0.0) {
      moveAngle += 360.0;
    }
    if (heading > 360.0) {
      heading -= 360.0;
    }
    if (heading < 0.0) {
      heading += 360.0;
    }
    // A reversing car without the brake moves along its heading.
    if ((speed <= 0.0) && (direction == -1) && (!braking)) {
      moveAngle = heading;
    }

    if (direction >= 0)
    {
      if (spinState == 0.0) {
        // Step that pulls moveAngle towards heading. It doubles at 16 degrees of slip, is divided
        // by 7 with the handbrake in grip so the car keeps sliding, and during a spin the
        // handbrake and brake each multiply it by 3.
        headingCorrection = ((rawSlipAngle / 16.0 + 1.0) * steerRate / 1000.0 * timeScale / (1 + (handbrake ? 6 : 0)));
      }
      else if (spinState > 0.0) {
        headingCorrection = ((rawSlipAngle / 16.0 + 1.0) * steerRate / 1200.0 * timeScale * (1 + (handbrake ? 2 : 0)) * (1 + (braking ? 2 : 0)));
      }

      if (moveAngle < heading) {
        moveAngle += headingCorrection;
      }
      if (moveAngle > heading) {
        moveAngle -= headingCorrection;
      }

      // Handles the wrap. With moveAngle 355 and heading 5 the step first goes down, then the
      // difference of 350 adds two steps, so the net move is one step up across 360.
      if (moveAngle - heading > 180.0) {
        moveAngle += headingCorrection * 2.0;
      }

      if (heading - moveAngle > 180.0) {
        moveAngle -= headingCorrection * 2.0;
      }
    }

    heading %= 360.0;
    if (heading < 0.0) {
      heading = (360.0 + heading);
    }
    // Sprite frame for the heading: with 32 frames each covers 11.25 degrees, so heading 100 gives
    // 8.89, which rounds to frame 9.
    int frames = getBody().getFrameCount();
    double frameAngle = 360.0 / frames;
    frameIndex = MathUtil.round(heading / frameAngle) % frames;
    body.setHeading(MathUtil.round(heading));
    // without steering the heading drifts towards the nearest sprite frame angle
    if (!turningLeft && !turningRight && direction >= 0)
    {
      snapAngle = (frameIndex * frameAngle);
      double dtheta = heading - snapAngle;

      if (dtheta < 0.0)
      {
        heading += 0.125 * timeScale;
      }
      else if (dtheta > 0.0)
      {
        heading -= 0.125 * timeScale;
      }
      heading %= 360.0;
    }

    if (spinState == 0.0) {
      // Rolling resistance grows with slipSquared and is only refreshed outside a spin; during a
      // spin the last value stays.
      rollingResistance = ((0.005 + slipSquared / 250.0) * timeScale);
    }
    // 0.5% drag per frame, applied on top of the scaled drag further down.
    speed -= speed / 200.0;

    rpm = Math.max(wheelRpm, engineRpm);

    double nitroBoost = 1.0;
    // Nitro multiplies power by 1.5 and drains (200 - nitroPower) * timeScale per frame, with a
    // minimum of 1; nitroPower 30 drains 170, so a full 10000 lasts about 59 frames. When the tank
    // empties, all nitro flags drop.
    if (nitroActive != 0) {
      nitroBoost = 1.5;
      int temp = MathUtil.round((200.0 - nitroPower) * timeScale);
      if (temp < 1)
        temp = 1;
      nitroAmount -= temp;
      if (nitroAmount <= 0) {
        nitroAmount = 0;
        nitroRequested = false;
        nitroActive = 0;
        lastNitroActive = 0;
      }
    } else if (nitroPower > 0.0) {
      // Refills 50 per frame up to 10000, so about 200 frames from empty; a car with nitroPower 0
      // never refills.
      int temp = MathUtil.round(50.0 * timeScale);
      if (temp < 1)
        temp = 1;
      nitroAmount += temp;
      if (nitroAmount > 10000) {
        nitroAmount = 10000;
      }
    }
    // Uses the gearRatio chosen in the previous frame. With rpm 3000, ratio 1.8 and
    // accelerationFactor 1.75: (0.12 + 0.1) * 1.75 / 1.4 = 0.275.
    enginePower = ((rpm * gearRatio / 45000.0 + 0.1) * timeScale * accelerationFactor * nitroBoost / 1.4);

    if (handbrake)
    {
      // The handbrake slows the car by brakeForce / 1.4 and replaces driftFactor with 15 *
      // brakeFactor / (1 + speed). Steering then adds extra rotation: brakeFactor 0.5 at speed 10
      // gives 0.68 and about 0.68 degrees more per frame.
      if (speed > 0.3) {
        speed -= brakeForce / 1.4;
        double angle = Math.toRadians(moveAngle);

        velocityX = MathUtil.round(speed * Math.cos(angle));
        velocityY = MathUtil.round(-speed * Math.sin(angle));

        driftFactor = (1.0 / (1.0 + speed) * 15.0 * brakeFactor);
        if (turningLeft && (speed > 4.0 * timeScale)) {
          heading += brakeForce * driftFactor * 2.0;
        }
        if (turningRight && (speed > 4.0 * timeScale)) {
          heading -= brakeForce * driftFactor * 2.0;
        }
      }
      if (speed < -1.0) {
        speed += brakeForce / 1.4;
      }
    }
    if (accelerating && braking)
      skidLevel = 1;
    if (accelerating && handbrake)
      skidLevel = 1;
    MathUtil.round(skidLevel + enginePower / handling * 4.0);

    // The ratio for the current gear; reverse replaces it whatever the gear is.
    if (gear == 1)
      gearRatio = firstGearRatio;
    if (gear == 2)
      gearRatio = secondGearRatio;
    if (gear == 3)
      gearRatio = thirdGearRatio;
    if (gear == 4)
      gearRatio = fourthGearRatio;
    if (gear == 5)
      gearRatio = fifthGearRatio;
    if (direction == -1) {
      gearRatio = reverseRatio;
    }
    // Wheel revs from forward speed. Speed 10 with driveRatio 2.1 and first gear 1.8 gives 3780 +
    // 800 = 4580.
    wheelRpm = MathUtil.round(Math.cos(rawSlipAngle / 57.32) * Math.abs(speed / timeScale) * driveRatio * gearRatio * 100.0 + 800.0);
    if (wheelRpm > maxRpm) {
      wheelRpm -= MathUtil.round(365.0 * timeScale);
    }
    if (engineRpm > maxRpm) {
      engineRpm -= MathUtil.round(365.0 * timeScale);
    }
    // Shifts up above maxRpm - 1000 and down below 2500. Either shift disengages the clutch for 5
    // / timeScale frames. With maxRpm 6750, first gear shifts near speed 4950 / 378, about 13.1.
    // When standing or reversing outside a spin, the gear is 0.
    if (speed > 0.0) {
      if ((wheelRpm > maxRpm - 1000) && (gear < 5))
      {
        gear++;
        clutch = 0;
        shiftDelay = MathUtil.round(5.0 / timeScale);
      }
      if ((wheelRpm < 2500) && (gear > 1))
      {
        gear--;
        clutch = 0;
        shiftDelay = MathUtil.round(5.0 / timeScale);
      }
    }
    else if (spinState == 0.0) {
      gear = 0;
    }

    // A skid adds free revs.
    if (skidLevel > 0) {
      engineRpm += MathUtil.round(200.0 * timeScale);
    }

    // Top speed of the current gear. With topSpeedLevel 70: maxRpm 7050, driveRatio 2.02, and first
    // gear 1.8 gives 6250 / 363.6, about 17.2. Above that, speed falls 0.5 per unit of time.
    // Reverse speed is held near -10.
    double gearTopSpeed = (maxRpm - 800) / (driveRatio * gearRatio * 100.0);
    if (speed > gearTopSpeed * timeScale) {
      speed -= 0.5 * timeScale;
    }
    if (speed < -10.0 * timeScale) {
      speed += 1.0 * timeScale;
    }
    // Velocity is rebuilt from speed along moveAngle. y is negated because screen y grows
    // downwards.
    velocityX = (speed * Math.cos(Math.toRadians(moveAngle)));
    velocityY = (-speed * Math.sin(Math.toRadians(moveAngle)));

    // Vertical motion is halved here and in the wheel positions, while the angle helpers double y,
    // so angles are measured in the unsquashed plane.
    body.setPosition(posX + velocityX + impulseX, posY + velocityY / 2.0 + impulseY / 2.0);
    // A collision impulse shrinks by 1.2 each frame and is zeroed below 0.3; 1.0 needs about eight
    // frames.
    if (Math.abs(impulseX) < 0.3) {
      impulseX = 0.0;
    } else {
      impulseX /= 1.2;
    }
    if (Math.abs(impulseY) < 0.3) {
      impulseY = 0.0;
    } else {
      impulseY /= 1.2;
    }
    // Scaled drag plus rolling resistance, always pushing towards zero.
    speed += -speed / 200.0 * timeScale + (speed < 0.0 ? rollingResistance : -rollingResistance);

    // The wheel-mark flags are set as a cascade in which later rules override earlier ones: a skid
    // or fast handbrake marks the rear, hard braking marks all four, reversing with handbrake or
    // throttle, and extreme slip, decide last.
    if (skidLevel >= 1)
    {
      frontSkid = false;
      rearSkid = true;
    }
    else {
      frontSkid = false;
      rearSkid = false;
    }
    if (handbrake && (speed > 5.0 * timeScale)) {
      frontSkid = false;
      rearSkid = true;
    }
    if (!handbrake && (skidLevel == 0)) {
      frontSkid = false;
      rearSkid = false;
    }
    if (braking && (speed > 9.0 * timeScale)) {
      frontSkid = true;
      rearSkid = true;
    }
    if (!braking && rearSkid && frontSkid)
    {
      frontSkid = false;
      rearSkid = false;
    }

    if ((speed < -1.0) && handbrake) {
      frontSkid = false;
      rearSkid = true;
    }

    if ((speed < -1.0) && accelerating) {
      frontSkid = true;
      rearSkid = true;
    }

    if (slipSquared > 45) {
      frontSkid = true;
      rearSkid = true;
    }

    updateEffects(previousSpeed, level);
    // Contact is cleared only after the effects have read it, so the next frame's callbacks start
    // from false.
    colliding = false;
    lastSkidLevel = skidLevel;
    lastNitroActive = nitroActive;
    // A nitro request takes effect from the next frame.
    nitroActive = (nitroRequested ? 1 : 0);
    int currentRpm = rpm;
    setEngineState(currentRpm, gear > 0 ? gear : direction == -1 && speed < 0.2 ? -2 : -1);

    Game.addSprite(getBody());
    return true;
  }

  final void updateEffects(double lastSpeed, Level level)
  {
    rumble = 0;
    int newSurfaceId = surfaceId;
    double newFriction = surfaceFriction;

    MapData map = level.getMap();
    ResourceKey st;
    // The surface is looked up at the body centre. Where no object is found, the previous surface
    // and friction remain.
    if ((st = map.findObjectAt(getBody().getPixelX() + getBody().getOffsetX(), getBody().getPixelY() + getBody().getOffsetY())) != null)
    {
      StaticResource resource = st.getResource();
      newSurfaceId = resource.getSurfaceId();
      newFriction = resource.getFriction();
    }

    // A change of surface rumbles for 200 and a collision for 400; the collision value overrides.
    if (newSurfaceId != surfaceId) {
      rumble = 200;
      surfaceId = newSurfaceId;
    }

    surfaceFriction = newFriction;
    // Friction of 0 or less is replaced by 1, since update divides by it.
    if (surfaceFriction <= 0.0) surfaceFriction = 1.0;

    if (colliding) {
      rumble = 400;
    }
    if (rumble != 0) {
      Game.vibrateFor(rumble, getBody());
    }
    // Everything below needs the particle and mark arrays, which initEffects only creates when
    // effects are on.
    if (!unnamed.GameState.isEffectsOn())
      return;
    int sv = skidLevel != 0 ? skidLevel * skidLevel : 1;

    Particle.advanceAll(backgroundParticles, sv, 1);
    Particle.advanceAll(foregroundParticles, sv, 1);

    // The trail flags are taken before the counters move. A counter restarts at 0 while its wheels
    // skid and then counts up to trailDelay, so marks continue for up to 4 frames after a skid
    // ends.
    rearTrailActive = (rearSkidFrames < trailDelay);
    frontTrailActive = (frontSkidFrames < trailDelay);
    if (frontSkid) {
      frontSkidFrames = 0;
    } else if (frontTrailActive) {
      frontSkidFrames += 1;
    }
    if (rearSkid) {
      rearSkidFrames = 0;
    } else if (rearTrailActive) {
      rearSkidFrames += 1;
    }
    if (frontSkidFrames < trailDelay)
    {
      // Each front wheel sits at frontRadius, wheelAngle either side of heading; the rear wheels
      // sit the same way around heading + 180. Vertical offsets are halved.
      wheelX[2] = getBody().getPixelX() + (getBody().getOffsetX() + MathUtil.round(frontRadius * Math.cos(Math.toRadians(heading - wheelAngle))));
      wheelY[2] = getBody().getPixelY() + getBody().getOffsetY() - MathUtil.round(frontRadius * Math.sin(Math.toRadians(heading - wheelAngle)) / 2.0);

      wheelX[3] = getBody().getPixelX() + (getBody().getOffsetX() + MathUtil.round(frontRadius * Math.cos(Math.toRadians(heading + wheelAngle))));
      wheelY[3] = getBody().getPixelY() + getBody().getOffsetY() - MathUtil.round(frontRadius * Math.sin(Math.toRadians(heading + wheelAngle)) / 2.0);
    }

    // Rear positions are also needed whenever smoke or nitro particles are emitted from them.
    if ((rearSkidFrames < trailDelay) || (skidLevel != 0) || (nitroActive != 0))
    {
      wheelX[0] = getBody().getPixelX() + (getBody().getOffsetX() + MathUtil.round(rearRadius * Math.cos(Math.toRadians(heading + 180.0 - wheelAngle))));
      wheelY[0] = getBody().getPixelY() + getBody().getOffsetY() - MathUtil.round(rearRadius * Math.sin(Math.toRadians(heading + 180.0 - wheelAngle)) / 2.0);

      wheelX[1] = getBody().getPixelX() + (getBody().getOffsetX() + MathUtil.round(rearRadius * Math.cos(Math.toRadians(heading + 180.0 + wheelAngle))));
      wheelY[1] = getBody().getPixelY() + getBody().getOffsetY() - MathUtil.round(rearRadius * Math.sin(Math.toRadians(heading + 180.0 + wheelAngle)) / 2.0);
    }

    headingDelta = (heading - previousHeading);
    moveAngleDelta = (moveAngle - previousMoveAngle);

    // Distance since the last segment, from turning and speed. Driving straight at speed 10 adds
    // 0.5 per frame, so a new segment comes after 72 frames; turning about 3 degrees per frame
    // adds about 6.5, so one comes about every 6 frames.
    skidDistance += Math.abs(headingDelta) + Math.abs(moveAngleDelta) + 0.1 + Math.abs(speed) / 25.0 / (spinState == 0.0 ? 1 : 4);

    // Reversing direction outside a spin forces a new segment.
    if (MathUtil.sign(speed) != MathUtil.sign(lastSpeed) && spinState == 0.0)
    {
      skidDistance = skidSegmentLength;
    }

    // wheels 0 and 1 are the rear wheels, 2 and 3 the front wheels
    if ((frontSkidFrames < trailDelay) || (rearSkidFrames < trailDelay))
    {
      // Only the marking wheels are handled: rear only uses indices 0 to 1, front only uses 2 to
      // 3, and both use 0 to 3.
      int start = rearSkidFrames < trailDelay ? 0 : 2;
      int end = start + (rearSkidFrames < trailDelay && frontSkidFrames < trailDelay ? 4 : 2);
      int rearMarking = rearSkidFrames < trailDelay ? 1 : 0;
      int frontMarking = frontSkidFrames < trailDelay ? 1 : 0;

      // Existing marks are only stretched while the segment is short enough and no marking group
      // began its trail in this frame.
      if (!(skidDistance >= skidSegmentLength) && (rearTrailActive || rearMarking == 0) && (frontTrailActive || frontMarking == 0))
      {
        // extend the current marks
        for (int wheel = start; wheel < end; wheel++)
        {
          ClipRegion curLine = wheelSkidMark[wheel] >= 0 ? skidMarks[wheelSkidMark[wheel]] : null;
          if (curLine != null)
          {
            curLine.sizeX = ((short)wheelX[wheel]);
            curLine.sizeY = ((short)wheelY[wheel]);
          }
        }
      }
      else
      {
        skidDistance = 0.0;

        // start new marks, reusing the oldest slots of the ring buffer
        for (int wheel = start; wheel < end; wheel++)
        {
          ClipRegion curLine = wheelSkidMark[wheel] >= 0 ? skidMarks[wheelSkidMark[wheel]] : null;
          ClipRegion line;
          // A continuing trail starts its new segment at the end of the old one, so the line stays
          // joined. A zero-length mark just has its end moved and takes no slot. A wheel without a
          // trail starts as a single point.
          if ((curLine != null) && ((wheel < 2 && rearTrailActive) || (wheel > 1 && frontTrailActive)))
          {
            int nextX = wheelX[wheel];
            int nextY = wheelY[wheel];

            if ((curLine.originX == curLine.sizeX) && (curLine.originY == curLine.sizeY))
            {
              curLine.sizeX = ((short)nextX);
              curLine.sizeY = ((short)nextY);
              continue;
            }
            line = new ClipRegion(curLine.sizeX, curLine.sizeY,
              wheelX[wheel], wheelY[wheel], wheel);
          }
          else
          {
            line = new ClipRegion(wheelX[wheel], wheelY[wheel],
              wheelX[wheel], wheelY[wheel], wheel);
          }

          ClipRegion oldLine = skidMarks[nextSkidMark];
          // The reused slot may be the current mark of some wheel (its layer is used as the wheel
          // index); that wheel's pointer is cleared so it does not stretch a segment that now
          // belongs to another wheel.
          if ((oldLine != null) && (wheelSkidMark[oldLine.layer] == nextSkidMark))
          {
            wheelSkidMark[oldLine.layer] = -1;
          }

          skidMarks[nextSkidMark] = line;
          wheelSkidMark[wheel] = nextSkidMark++;
          if (nextSkidMark >= 40) {
            nextSkidMark = 0;
          }
        }
      }
    }

    if ((skidLevel != 0) || (nitroActive != 0))
    {
      // Particles are thrown backwards along heading when moving forward, and forwards when
      // normalized speed is below -1.
      double angle = Math.toRadians(heading);
      double sin = Math.sin(angle);
      double cos = Math.cos(angle);
      double vh = getNormalizedSpeed();
      if (nitroActive != 0)
      {
        emitParticles((vh < -1.0 ? 1 : -1) * MathUtil.round(cos * (2 + Math.abs(random.nextInt() % 2))),
          (vh < -1.0 ? -1 : 1) * MathUtil.round(sin * (2 + Math.abs(random.nextInt() % 2))),
          false);
      }
      if (skidLevel != 0)
      {
        emitParticles((vh < -1.0 ? 1 : -1) * MathUtil.round(cos * (2 + Math.abs(random.nextInt() % 2))),
          (vh < -1.0 ? -1 : 1) * MathUtil.round(sin * (2 + Math.abs(random.nextInt() % 2))),
          true);
      }
    }
  }

  private void setImpulse(double x, double y)
  {
    impulseX = x;
    impulseY = y;
  }

  final void setTuning(int t)
  {
    tuning = t;
  }

  public final void initialize()
  {
    super.initialize();

    posX = startX = getBody().getTileX();
    posY = startY = getBody().getTileY();
    moveAngle = heading = startAngle = getBody().getHeading();
    flashTimer = 0;

    // Tuning raises each stat as (base + 2t) * (1 + 0.1t); base 50 with tuning 2 gives 54 * 1.2,
    // which rounds to 65. Tuning 0 leaves the stats as they are.
    accelerationStat = MathUtil.round((acceleration + (tuning << 1)) * (1.0 + 0.1 * tuning));

    maxSpeedStat = MathUtil.round((maxSpeed + (tuning << 1)) * (1.0 + 0.1 * tuning));

    brakesStat = MathUtil.round((brakes + (tuning << 1)) * (1.0 + 0.1 * tuning));

    handlingStat = MathUtil.round((handling + (tuning << 1)) * (1.0 + 0.1 * tuning));

    nitroPower = MathUtil.round((nitroPower + (tuning << 1)) * (1.0 + 0.1 * tuning));

    // Without tuning the car has no nitro at all: the tank is empty and nitroPower 0 blocks
    // refilling.
    nitroAmount = (tuning > 0 ? 10000 : 0);
    nitroPower = (tuning > 0 ? nitroPower : 0.0);

    // With every stat at 50: acceleration 1.133, speed 1.0, weight 1.06, brakes 1.03, handling
    // 10.377 and overall (10.377 - 0.9 + 1.176) * 1.067, about 11.36.
    accelerationRating = 0.9 + (accelerationStat + 20) / 300.0;

    speedRating = 1.0 + Math.abs(maxSpeedStat - 50) / 200.0;

    // The weight formula is replaced by 1.2 below 30 and by 1.0 above 55.
    weightRating = 1.18 - (accelerationStat - 30) * 0.006;
    if (accelerationStat < 30) {
      weightRating = 1.2;
    }
    if (accelerationStat > 55) {
      weightRating = 1.0;
    }

    brakeRating = (1 + Math.abs(brakesStat - 50) / 250.0 + weightRating) / 2.0;

    handlingRating = 7.3 + 10.0 / (handlingStat + 15.0) * 20.0;

    overallRating = (handlingRating - 0.9 + 200.0 / (brakesStat + 120.0)) * ((accelerationRating + speedRating) / 2.0);

    // Stat 50 gives accelerationFactor 1.75, brakeFactor 0.5 and handling 1.256.
    accelerationFactor = 1.0 + accelerationStat / 66.66;
    // The max speed stat becomes topSpeedLevel, which sets the final drive ratio and the rev limit.
    // For 50: driveRatio 2.1 and maxRpm 6750.
    topSpeedLevel = maxSpeedStat;
    brakeFactor = 0.2 + brakesStat / 166.66;
    handling = 0.7 + handlingStat / 90.0;
    driveRatio = 2.3 - topSpeedLevel / 250.0;
    maxRpm = MathUtil.round(6000.0 + topSpeedLevel * 15.0);

    // wheel geometry is measured with the body turned to angle 0
    int savedAngle = getBody().getHeading();
    getBody().setHeading(0);
    initEffects();
    getBody().setHeading(savedAngle);
  }

  private void initEffects() {
    if (!unnamed.GameState.isEffectsOn())
      return;
    // Both particle rings and the mark ring are allocated again, which drops every earlier
    // particle and mark.
    foregroundParticles = new Particle[50];
    backgroundParticles = new Particle[50];
    skidMarks = new ClipRegion[40];

    Shape collObj = getBody().getCollisionBox();
    // left and top start at the far edge of the body so that the loop can lower them to the box
    // minimum; without a box of at least four points, the edges stay at these starting values.
    int left = getBody().getWidth() - 1;
    short right = 0;
    int top = getBody().getHeight() - 1;
    short bottom = 0;

    if ((collObj != null) && (collObj.pointCount() >= 4)) {
      for (int i = 0; i < collObj.pointCount(); i++) {
        ShortPoint p = collObj.getPoint(i);
        if (p.x > right)
          right = p.x;
        if (p.y > bottom)
          bottom = p.y;
        if (p.x < left)
          left = p.x;
        if (p.y < top) {
          top = p.y;
        }
      }
    }

    // Wheel distances from the body centre are inset by 10 scaled pixels along the car. The width
    // is halved-height inset by 5 and then doubled, since the shift applies to the whole
    // difference. A box from x 0 to 60 with offset 30 and y 10 to 30 gives lengths 20, width 30,
    // radius 25 and wheelAngle about 43.
    frontLength = right - getBody().getOffsetX() - MathUtil.round(10.0 * Game.getScale().doubleValue());

    rearLength = getBody().getOffsetX() - left - MathUtil.round(10.0 * Game.getScale().doubleValue());

    carWidth = bottom - top - MathUtil.round(5.0 * Game.getScale().doubleValue()) << 1;
    rearRadius = MathUtil.round(Math.sqrt(rearLength * rearLength + carWidth * carWidth / 4));
    frontRadius = MathUtil.round(Math.sqrt(frontLength * frontLength + carWidth * carWidth / 4));
    wheelAngle = MathUtil.round(Math.toDegrees((double) (float) (carWidth / 2) / rearLength));
    MathUtil.round(Math.toDegrees((double) (float) (carWidth / 2) / frontLength));

    for (int i = 0; i < 4; i++)
      wheelSkidMark[i] = -1;
  }

  final void startNitro() {
    // Only arms the request; update activates nitro at the end of the next frame, and only while
    // accelerating with at least 1000 stored.
    if (!remoteControlled && accelerating && nitroAmount >= 1000) {
      nitroRequested = true;
    }
  }

  final void stopNitro()
  {
    nitroRequested = false;
  }

  final void pressAccelerate() {
    if (!remoteControlled && !accelerating) {
      accelerating = true;

      // From reverse, one press goes to neutral and at once schedules forward after 5 / timeScale
      // frames. Already moving forward at low revs, it only picks a new drift side.
      if ((direction == -1) && (accelerateDelay == -1)) {
        direction = 0;
      }
      if ((direction == 0) && (accelerateDelay == -1)) {
        accelerateDelay = MathUtil.round(5.0 / timeScale);
      }
      if ((direction == 1) && (rpm < 2500))
      {
        driftDirection = Math.abs(random.nextInt() % 2);
        if (driftDirection == 0.0) {
          driftDirection = -1.0;
        }
        if (turningLeft) {
          driftDirection = -1.0;
        }
        if (turningRight)
          driftDirection = 1.0;
      }
    }
  }

  final void releaseAccelerate()
  {
    nitroRequested = false;
    accelerating = false;
  }

  final void pressBrake() {
    System.out.println("Backward pressed");
    if (!remoteControlled && !braking) {
      // Braking cancels throttle and nitro. A press while moving forward only drops to neutral;
      // the reverse delay is scheduled by a press made while already in neutral.
      nitroRequested = false;
      accelerating = false;
      braking = true;
      if ((direction == 0) && (reverseDelay == -1)) {
        reverseDelay = MathUtil.round(5.0 / timeScale);
      }
      if (direction == 1)
      {
        direction = 0;
      }
    }
  }

  final void releaseBrake()
  {
    System.out.println("Backward released");
    if (braking) {
      braking = false;
      // On release, the held steering direction picks the drift side.
      if (turningLeft)
        driftDirection = -1.0;
      if (turningRight)
        driftDirection = 1.0;
    }
  }

  final void pressLeft()
  {
    turningLeft = true;
  }

  final void releaseLeft()
  {
    turningLeft = false;
  }

  final void pressRight()
  {
    turningRight = true;
  }

  final void releaseRight()
  {
    turningRight = false;
  }

  final void pressHandbrake()
  {
    handbrake = true;
  }

  final void releaseHandbrake() {
    handbrake = false;
  }

  private void emitParticles(int ny, int nx, boolean ml)
  {
    // Smoke uses the skid level. Nitro halves the drift direction and uses nitroActive as its
    // level.
    int mh = skidLevel;
    if (!ml) {
      ny /= 2;
      nx /= 2;
      mh = nitroActive;
    }

    for (int i = 0; i < 2; i++) {
      int x2 = wheelX[i];
      int y2 = wheelY[i];

      if (ml)
      {
        // When an effect has just started, the trail begins at the wheel itself instead of at a
        // stale old position.
        if (lastSkidLevel == 0) {
          lastWheelX[i] = x2;
          lastWheelY[i] = y2;
        }
      }
      else if (lastNitroActive == 0) {
        lastWheelX[i] = x2;
        lastWheelY[i] = y2;
      }

      int x1 = lastWheelX[i];
      int y1 = lastWheelY[i];
      int ax = x2 - x1;
      int ay = y2 - y1;

      // Particles are laid along the wheel's path, with closer spacing at higher levels. A
      // 10-pixel move at level 1 gives 10 / 2 + 1 = 6, and the loop emits 7 particles.
      int size = Math.max(Math.abs(ax), Math.abs(ay)) / (3 - mh) + 1;
      double dx = (double) ax / size;
      double dy = (double) ay / size;

      double x = x1; double y = y1;
      int idx = 0;
      int wrk = mh * 2;
      while (idx++ <= size) {
        int newX = MathUtil.round(x) + random.nextInt() % wrk;
        int newY = MathUtil.round(y) + random.nextInt() % wrk;
        // A wheel below the body centre is drawn in the foreground ring; otherwise it goes in the
        // background ring.
        if (getBody().getPixelY() + getBody().getOffsetY() < y2) {
          spawnParticle(true, newX, newY, ny, nx, ml);
        }
        else {
          spawnParticle(false, newX, newY, ny, nx, ml);
        }
        x += dx;
        y += dy;
      }
      lastWheelX[i] = wheelX[i];
      lastWheelY[i] = wheelY[i];
    }
  }

  private void spawnParticle(boolean type, int newX, int newY, int xd, int yd, boolean ml)
  {
    // Ring buffer of 50 per layer: existing particles are refilled in place and the index wraps to
    // 0.
    int index = type ? foregroundIndex : backgroundIndex;
    Particle[] particles = type ? foregroundParticles : backgroundParticles;
    Particle placeHolder = particles[index];
    int numParts = 0;
    // Nitro particles start with age 1 when normalized speed is below 4.
    if (!ml && MathUtil.round(getNormalizedSpeed()) < 4) {
      numParts = 1;
    }
    if (placeHolder == null) {
      particles[index] = new Particle(newX, newY,
        xd, yd, numParts, ml);
    } else {
      placeHolder.x = (short)newX;
      placeHolder.y = (short)newY;
      placeHolder.age = (byte)numParts;
      placeHolder.dx = (byte)xd;
      placeHolder.dy = (byte)yd;
      placeHolder.reversed = ml;
    }
    if (type) {
      foregroundIndex++;
      if (foregroundIndex >= 50)
        foregroundIndex = 0;
    }
    else {
      backgroundIndex++;
      if (backgroundIndex >= 50)
        backgroundIndex = 0;
    }
  }

  final boolean canMoveBetween(DynamicMap map, Body body, Body bodyB, Contact line, ShortPoint closest, ShortPoint current)
  {
    colliding = true;

    // Angles are taken with y doubled, which undoes the halved vertical scale. carDir keeps the
    // car's heading relative to the contact direction, so it can be restored after the move.
    int lineDir = MathUtil.round(Math.toDegrees(MathUtil.angle(line.getP1().x, line.getP1().y << 1, line.getP2().x, line.getP2().y << 1)));

    int bodyX = lastX + body.getOffsetX();
    int bodyY = lastY + body.getOffsetY();

    int contactAngle = MathUtil.round(Math.toDegrees(MathUtil.angle(bodyX, bodyY << 1, closest.x, closest.y << 1)));

    int carDir = MathUtil.round(contactAngle - heading);

    double h1 = MathUtil.distance(bodyX, bodyY, closest.x, closest.y);

    int gapX = closest.x - current.x;
    int gapY = closest.y - current.y;

    // The push runs along the larger axis of the gap between the closest and current points, and
    // the other axis is scaled to match. A gap of (6, 2) with step 1 gives x 1 and y round(0.33) =
    // 0. With no gap, the centre-to-centre vector of the two bodies is used instead.
    int pushStep = collisionFrames > 20 ? 3 : 1;
    int pushY; int pushX;
    if ((gapX == 0) && (gapY == 0))
    {
      int centerDx = bodyX -
        (bodyB.getPixelX() + bodyB.getOffsetX());
      int centerDy = bodyY -
        (bodyB.getPixelY() + bodyB.getOffsetY());
      if (Math.abs(centerDy) > Math.abs(centerDx))
      {
        pushY = MathUtil.sign(centerDy) * pushStep;
        pushX = MathUtil.sign(centerDx) * (
          centerDy != 0 ? MathUtil.round((double) (pushStep * Math.abs(centerDx)) /
          Math.abs(centerDy)) : pushStep);
      }
      else
      {
        pushX = MathUtil.sign(centerDx) * pushStep;
        pushY = MathUtil.sign(centerDy) * (
          centerDx != 0 ? MathUtil.round((double) (pushStep * Math.abs(centerDy)) /
          Math.abs(centerDx)) : pushStep);
      }
    }
    else if (Math.abs(gapY) > Math.abs(gapX))
    {
      pushY = MathUtil.sign(gapY) * pushStep;
      pushX = MathUtil.sign(gapX) * (gapY != 0 ? MathUtil.round((double) (pushStep * Math.abs(gapX)) / Math.abs(gapY)) : pushStep);
    }
    else
    {
      pushX = MathUtil.sign(gapX) * pushStep;
      pushY = MathUtil.sign(gapY) * (gapX != 0 ? MathUtil.round((double) (pushStep * Math.abs(gapY)) / Math.abs(gapX)) : pushStep);
    }

    // Changes the caller's point.
    current.x -= pushX;
    current.y -= pushY;

    // Impact angle between motion and the contact line, folded into 0..90. The divisor f1d runs
    // from about 1.02 for a glancing hit to 4.7 for a head-on hit, so a head-on hit keeps about a
    // fifth of its speed.
    int diff = Math.abs(MathUtil.round(moveAngle - lineDir)) % 360;
    if (diff > 180) {
      diff = 360 - diff;
    }
    if (diff > 90) {
      diff = 180 - diff;
    }

    double f1d = 0.2 + 180.0 / (90 - diff + 20.0) / 2.0;

    double h2 = MathUtil.distance(bodyX, bodyY, current.x, current.y);
    double newAngle = MathUtil.angle(bodyX, bodyY << 1, current.x, current.y << 1);

    int newX = bodyX + (MathUtil.round(Math.cos(newAngle) * (h2 - h1)) - pushX);
    int newY = bodyY - (MathUtil.round(Math.sin(newAngle) * (h2 - h1)) + pushY);

    body.setTilePosition(newX, newY);

    // The new heading keeps the same offset from the new contact direction as before the push.
    heading = MathUtil.round((double) (MathUtil.round(Math.toDegrees(MathUtil.angle(newX, newY << 1, current.x, current.y << 1))) - carDir)) % 360;

    if (heading < 0.0) heading = 360.0 + heading;
    Controller v;
    if ((v = bodyB.getController()) != null && v instanceof CarController)
    {
      if (collisionCount > 0) {
        collisionCount--;
      }
      // Against another car, the bounce comes from the difference in velocity and speed is divided
      // by f1d / 1.1. Against anything else it is 0.13 of the car's own velocity.
      CarController other = (CarController) v;
      speed /= f1d / 1.1;
      impulseX = (velocityX - other.velocityX) * -0.65;
      impulseY = (velocityY - other.velocityY) * -0.65;
    }
    else
    {
      speed /= f1d;
      setImpulse(-0.65 * velocityX / 5.0, -0.65 * velocityY / 5.0);
    }
    velocityX = (speed * Math.cos(Math.toRadians(moveAngle)));
    velocityY = (-speed * Math.sin(Math.toRadians(moveAngle)));

    body.setHeading(MathUtil.round(heading));

    Game.addSprite(getBody());
    // Returns true whichever branch ran.
    return true;
  }

  final boolean canCrossBetween(DynamicMap map, Body body, Body bodyB, ShortPoint current, ShortPoint closest, boolean up, int head)
  {
    colliding = true;
    int x = body.getPixelX();
    int y = body.getPixelY();

    int gapX = closest.x - current.x;
    int gapY = closest.y - current.y;

    int bodyX = x + body.getOffsetX();
    int bodyY = y + body.getOffsetY();

    int pushStep = collisionFrames > 20 ? 3 : 1;
    int pushY; int pushX;
    if ((gapX == 0) && (gapY == 0)) {
      int centerDx = bodyX -
        (bodyB.getPixelX() + bodyB.getOffsetX());
      int centerDy = bodyY -
        (bodyB.getPixelY() + bodyB.getOffsetY());
      if (Math.abs(centerDy) > Math.abs(centerDx))
      {
        pushY = MathUtil.sign(centerDy) * pushStep;
        pushX = MathUtil.sign(centerDx) * (
          centerDy != 0 ? MathUtil.round((double) (pushStep * Math.abs(centerDx)) /
          Math.abs(centerDy)) : pushStep);
      }
      else
      {
        pushX = MathUtil.sign(centerDx) * pushStep;
        pushY = MathUtil.sign(centerDy) * (
          centerDx != 0 ? MathUtil.round((double) (pushStep * Math.abs(centerDy)) /
          Math.abs(centerDx)) : pushStep);
      }
    }
    else if (Math.abs(gapY) > Math.abs(gapX)) {
      pushY = MathUtil.sign(gapY) * pushStep;
      pushX = MathUtil.sign(gapX) * (gapY != 0 ? MathUtil.round((double) (pushStep * Math.abs(gapX)) / Math.abs(gapY)) : pushStep);
    }
    else {
      pushX = MathUtil.sign(gapX) * pushStep;
      pushY = MathUtil.sign(gapY) * (gapX != 0 ? MathUtil.round((double) (pushStep * Math.abs(gapY)) / Math.abs(gapX)) : pushStep);
    }

    // closest is overwritten with current, which the caller sees.
    closest.x = current.x;
    closest.y = current.y;

    // Without the up flag, the body moves by the gap plus the push. With it, only the given
    // heading change is applied.
    if (!up)
    {
      bodyX += gapX + pushX;
      bodyY += gapY + pushY;
    }

    if (up && (head != 0)) {
      int newHeading;
      if ((newHeading = MathUtil.round(heading + head)) < 0) {
        newHeading += 360;
      }
      heading = newHeading;
      getBody().setHeading(newHeading);
    }

    getBody().setTilePosition(bodyX, bodyY);

    Controller v;
    if ((v = bodyB.getController()) != null && v instanceof CarController)
    {
      if (collisionCount > 0) {
        collisionCount--;
      }
      CarController other = (CarController) v;
      // Speed is divided by 1.1 against another car and by 1.2 against anything else.
      speed /= 1.1;
      impulseX = (velocityX - other.velocityX) * -0.65;
      impulseY = (velocityY - other.velocityY) * -0.65;
    }
    else
    {
      speed /= 1.2;
      setImpulse(-0.65 * velocityX / 5.0, -0.65 * velocityY / 5.0);
    }

    Game.addSprite(getBody());
    return true;
  }

  // reads the space separated car stats in a fixed order; the rest is kept as extra arguments
  final void parseArguments(String code)
  {
    try
    {
      // Fields are read in this order: acceleration, max speed, brakes, handling, nitro, cost, max
      // tuning, mass, power, acceleration description, motor type. "50 60 40 55 30 12000 3 1200
      // 150 7.9 V6 rest" leaves "rest" as extraArgs.
      tokenStart = 0;
      tokenEnd = 0;
      acceleration = readInt(code, "acceleration");
      maxSpeed = readInt(code, "max speed");
      brakes = readInt(code, "brakes");
      handling = readInt(code, "handling");
      nitroPower = readInt(code, "nitro");
      cost = readInt(code, "cost");
      maxTuning = readInt(code, "max tuning");
      mass = readInt(code, "mass");
      power = readInt(code, "power");
      accelerationDescription = readToken(code, "acceleration description");

      motorType = readToken(code, "motor type");

      extraArgs = code.substring(tokenStart);
    }
    catch (IllegalArgumentException x)
    {
      // After a failure, the fields read before it keep their new values and the rest keep their
      // previous ones.
      System.out.println("WARNING: Error parsing controller arguments for object of type " + (getBody() != null ? getBody().getType().toString() : "<UNKNOWN>"));

      x.printStackTrace();
    }
  }

  private String readToken(String where, String what)
  {
    // Every token has to be followed by a space, so a string ending right after the motor type
    // fails. Two spaces in a row give an empty token, which readInt rejects.
    while (tokenEnd < where.length()) {
      if (where.charAt(tokenEnd) == ' ')
        break;
      tokenEnd += 1;
    }
    if (tokenEnd >= where.length()) {
      throw new IllegalArgumentException("Illegal car controller argument: " + what);
    }
    String ret = where.substring(tokenStart, tokenEnd);
    tokenEnd += 1; tokenStart = tokenEnd;
    return ret;
  }

  private int readInt(String where, String what) {
    String token = readToken(where, what);
    try {
      return Integer.parseInt(token);
    } catch (NumberFormatException x) {
      throw new IllegalArgumentException("Illegal car controller argument: " + what + " (illegal numeric format)");
    }
  }

  final int getAcceleration()
  {
    return acceleration;
  }

  final int getMaxSpeed()
  {
    return maxSpeed;
  }

  final int getBrakes()
  {
    return brakes;
  }

  final int getHandling()
  {
    return MathUtil.round(handling);
  }

  final int getNitro()
  {
    return MathUtil.round(nitroPower);
  }

  final String getExtraArgs()
  {
    return extraArgs;
  }

  public final int getCost()
  {
    return cost;
  }

  final int getMaxTuning()
  {
    return maxTuning;
  }

  final int getMass()
  {
    return mass;
  }

  final int getPower()
  {
    return power;
  }

  final String getAccelerationDescription()
  {
    return accelerationDescription;
  }

  final String getMotorType()
  {
    return motorType;
  }

  final double getVelocityX()
  {
    return velocityX;
  }

  final double getVelocityY()
  {
    return velocityY;
  }

  final synchronized void makeRemote()
  {
    remoteControlled = true;
    accelerating = false;
    braking = false;
  }

  /**
   * Bits 0 and 1 hold skidLevel, 4 front skid, 8 rear skid, 16 contact and 32 nitro.
   */
  final int getStateFlags()
  {
    return skidLevel | (rearSkid ? 8 : 0) | (frontSkid ? 4 : 0) | (colliding ? 16 : 0) | (nitroActive == 0 ? 0 : 32);
  }

  final void restoreState(int info, int newHeading, int newMoveAngle)
  {
    // Saves the current values first, so updateEffects still sees the right deltas and particle
    // trail starts. Flags 45 give nitro, rear and front skid, and skid level 1.
    lastSkidLevel = skidLevel;
    lastNitroActive = nitroActive;
    previousHeading = heading;
    previousMoveAngle = moveAngle;
    heading = newHeading;
    moveAngle = newMoveAngle;
    skidLevel = (info & 0x3);
    frontSkid = ((info & 0x4) != 0);
    rearSkid = ((info & 0x8) != 0);
    colliding = ((info & 0x10) != 0);
    nitroActive = ((info & 0x20) != 0 ? 1 : 0);
  }

  final int getSurfaceCode()
  {
    return -surfaceId;
  }

  final void onUpdate(DynamicMap map)
  {
    // Puts the car back on its start tile, stopped, with no input or gear. With tuning it gets a
    // full nitro tank. The last lap buffer character, the total laps digit, is blanked.
    impulseY = 0.0;
    impulseX = 0.0;
    velocityY = 0.0;
    velocityX = 0.0;

    handbrake = false;
    turningLeft = false;
    turningRight = false;
    accelerating = false;
    braking = false;
    remoteControlled = false;
    recoveryPhase = 0;
    speed = 0.0;

    nitroAmount = (tuning > 0 ? 10000 : 0);

    direction = 0;
    rpm = 0;
    engineRpm = 0;
    wheelRpm = 0;
    displayRpm = 0;
    speed = 0.0;
    direction = 1;
    gear = 0;

    getBody().setPosition((double) startX, (double) startY);
    getBody().setHeading(startAngle);
    heading = moveAngle = startAngle;
    flashTimer = 0;
    lapBuffer.getChars()[lapBuffer.length() - 1] = ' ';

    setEngineState(0, -1);
    // Also clears all skid marks and particles; wheel geometry is measured at angle 0 as in
    // initialize.
    getBody().setHeading(0);
    initEffects();
    getBody().setHeading(startAngle);
  }

  final double getSpeed()
  {
    return speed;
  }

  public final double getNormalizedSpeed()
  {
    return speed / Game.getTimeScale();
  }

  public final double getMoveAngle() {
    return moveAngle;
  }

  public final double getHeading() {
    return heading;
  }

  public final double getPosX() {
    return posX;
  }

  public final double getPosY() {
    return posY;
  }

  public final void setVelocity(int newSpeed, int vx, int vy) {
    speed = newSpeed;
    velocityX = vx;
    velocityY = vy;
  }

  public final void onMove(double x, double y) {
    // update places the body relative to posX and posY, which change only here and in the drift
    // shifts, so the moved position has to come back through this method for the car to advance
    // from it.
    posX = x;
    posY = y;
  }

  public final void setEngineState(int engineSpeed, int g) {
    displayGear = ((byte)g);
    displayRpm = engineSpeed;
  }

  public final int getDisplayGear() {
    return displayGear;
  }

  public final void setWaypoint(int index) {
    waypoint = ((byte)index);
  }

  // picks a random next point reachable from the current waypoint
  public final ShortPoint nextWaypoint(DataBlock br) {
    // Picks a random edge from the current node and moves waypoint to that edge's end. Returns
    // null when the index is out of range, the node has no edges, or the end node is not found.
    if ((waypoint >= 0) && (br.getNodeCount() > waypoint))
    {
      Vector neighbors = br.getEdges(waypoint);
      int size = neighbors.size();
      if (size > 0) {
        Rib seg = (Rib)neighbors.elementAt(
          Math.abs(random.nextInt()) % size);
        int newStuff;
        if ((newStuff = br.indexOfNode(seg.getP2())) != -1) {
          waypoint = ((byte)newStuff);
          return seg.getP2();
        }
      }
    }
    return null;
  }

  public final int getRpm() {
    return rpm;
  }

  public final ShortPoint currentWaypoint(DataBlock br) {
    if (waypoint < br.getNodeCount())
      return br.getNode(waypoint);
    return null;
  }

  // rpm scaled to 0..15 against the redline
  public final int getRpmLevel() {
    // The redline is fixed at 6200 while maxRpm can be higher, hence the clamp: rpm 4000 gives 9,
    // and 7050 would give 17, which is clamped to 15.
    int e = rpm * 15 / redline;
    if (e > 15) {
      e = 15;
    }
    return e;
  }

  public final int getNitroAmount() {
    return nitroAmount;
  }

  public final void setNitroAmount(int entropy) {
    nitroAmount = entropy;
  }

  public final void setAutoAccelerate(boolean on) {
    autoAccelerate = on;
  }
}
