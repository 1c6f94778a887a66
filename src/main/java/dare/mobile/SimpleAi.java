package dare.mobile;

public final class SimpleAi extends AiPlayerBase {

    private static int nextId = 0;

    SimpleAi() {
        // Each unnamed instance gets a distinct sequential id in its name.
        super("Simple AI id = " + (nextId++));
    }

    SimpleAi(final String ID) {
        super(ID);
    }

    /**
     * Resets every car controller to the level's start index when the level has controller info.
     */
    final void init(final Level traceEntry) {
        int count = getControllerCount();

        for (int i = 0; i < count; ++i) {
            Controller target = getController(i);

            if (target instanceof CarController) {
                CarController cc = (CarController) target;

                if (traceEntry.getControllerInfo() != null) {
                    cc.setWaypoint((traceEntry.getControllerInfo()).getStartIndex());
                }
            }
        }
    }

    /**
     * Drives every car controller toward its next track node, choosing throttle, brake, steering
     * and nitro.
     */
    public final void update(final Level traceEntry) {
        ShortPoint target = null;
        DataBlock movePattern = traceEntry.getControllerInfo();
        int count = getControllerCount();

        for (int i = 0; i < count; ++i) {
            Controller ce = getController(i);

            if (!(ce instanceof CarController)) {
                continue;
            }
            CarController target2 = (CarController) ce;

            target = target2.currentWaypoint(movePattern);
            if (target == null) {
                target2.accelerating = false;
                target2.braking = false;
            } else {
                int targetX = target.x;
                // Y values are doubled for both the target and the car, so angle and distance are
                // computed in the same stretched space.
                int targetY = target.y << 1;

                int myX = target2.getBody().getPixelX();
                int myY = target2.getBody().getPixelY() << 1;

                double targetAngle = Math.toDegrees(MathUtil.angleRadians(myX, myY, targetX, targetY));
                double distance = MathUtil.distance(myX, myY, targetX, targetY);

                double carSpeed = target2.getNormalizedSpeed();

                // The arrival radius grows with speed and node length, e.g. speed 0 gives (0 + 55)
                // * 1.3 = 71.5.
                double distanceThreshold = (Math.abs((carSpeed * ((TrackNode) target).length) / 300.0) * target2.overallRating + 55.0) * 1.3;

                if (distance < distanceThreshold) {
                    double microcorrection = Math.abs(targetAngle - target2.getMoveAngle());

                    // Folds the angle difference into 0..180 so that 350 degrees counts as 10.
                    if (microcorrection > 180.0) {
                        microcorrection = 360.0 - microcorrection;
                    }
                    // Close enough and roughly facing the target, or within half the radius: pick
                    // a new target and skip control this frame.
                    if ((microcorrection < 35.0) || (distance < distanceThreshold / 2.0)) {
                        if ((target = target2.nextWaypoint(movePattern)) == null) {
                            ErrorLog.log("WARNING: No next target!", (Throwable) null);
                        }
                        continue;
                    }
                }

                target2.braking = false;
                target2.handbrake = false;
                target2.turningLeft = false;
                target2.turningRight = false;

                double relativeAngle = target2.getHeading() - targetAngle;

                // Normalises the heading error into -180..180 so its sign gives the steering
                // direction.
                if (relativeAngle > 180.0) {
                    relativeAngle += -360.0;
                }
                if (relativeAngle < -180.0) {
                    relativeAngle += 360.0;
                }
                double realAngle = Math.abs(target2.getMoveAngle() - targetAngle);

                if (realAngle > 180.0) {
                    realAngle = 360.0 - realAngle;
                }

                // after repeated collisions start a recovery manoeuvre; checkpointCount holds its phase
                if ((target2.checkpointCount == 0) && (target2.collisionCount > 22)) {
                    target2.checkpointCount = 1;
                    // Remembers the steering side, start heading and position for the recovery
                    // reverse.
                    target2.finished = relativeAngle < -0.0;
                    target2.finishTime = MathUtil.roundToInt(target2.getHeading());
                    target2.targetX = myX;
                    target2.targetY = myY;
                    target2.collisionCount = 0;
                }

                if (target2.checkpointCount > 0) {
                    // Phase 1 brakes and steers until the heading has turned about 75 degrees away
                    // from the remembered heading.
                    if ((target2.checkpointCount == 1) && (Math.abs(MathUtil.angleDifference(MathUtil.roundToInt(target2.getHeading()), (target2.finishTime)) % 180) < 75)) {
                        if (target2.collisionCount < 20) {
                            target2.releaseAccelerate();
                            target2.pressBrake();

                            if (target2.finished) {
                                target2.pressRight();
                            } else {
                                target2.pressLeft();
                            }
                        } else {
                            target2.checkpointCount = 0;
                        }
                    } else {
                        target2.releaseBrake();
                        target2.pressAccelerate();

                        if (target2.checkpointCount == 1) {
                            if (target2.getSpeed() > 0.0) {
                                // The recovery drive target is three quarters of the distance
                                // travelled while reversing.
                                target2.racePosition = MathUtil.roundToInt(MathUtil.distance(target2.targetX, target2.targetY, myX, myY) * 0.75);
                                target2.checkpointCount = 2;
                                target2.sharedFactor = 0.0;
                            }
                        } else if ((target2.sharedFactor > target2.racePosition) || (target2.checkpointCount > 100)) {
                            target2.checkpointCount = 0;
                            target2.collisionCount = 0;
                        } else {
                            target2.sharedFactor += target2.getNormalizedSpeed();
                            target2.checkpointCount += 1;
                        }
                    }
                } else {
                    // All speed and distance thresholds scale with the car's brakeRating.
                    double rSpd1 = 5.0 * target2.brakeRating;
                    double rSpd2 = 15.0 * target2.brakeRating;
                    double rSpd3 = 22.0 * target2.brakeRating;
                    double rSpdAhead = 1000.0 * target2.brakeRating;
                    double rSpdAhead2 = 950.0 * target2.brakeRating;
                    double leadDistance = 750.0 * target2.brakeRating;

                    target2.stopNitro();

                    // Wider heading errors get steering and ever harder braking; beyond 60 degrees
                    // a fast car uses the handbrake.
                    if (Math.abs(relativeAngle) <= 5.0) {
                        if (carSpeed <= rSpd3) {
                            target2.pressAccelerate();

                            if ((distance > leadDistance) && (carSpeed > rSpd1)) {
                                target2.startNitro();
                            } else {
                                target2.stopNitro();
                            }
                        } else if ((realAngle > 30.0) && (distance < rSpdAhead)) {
                            target2.releaseAccelerate();
                            target2.pressBrake();
                        } else {
                            target2.pressAccelerate();
                        }
                    } else if (Math.abs(relativeAngle) <= 15.0) {
                        if (relativeAngle < -0.0) {
                            target2.pressLeft();
                        } else {
                            target2.pressRight();
                        }

                        if (carSpeed <= rSpd3) {
                            target2.pressAccelerate();
                        } else if ((realAngle > 30.0) && (distance < rSpdAhead)) {
                            target2.releaseAccelerate();
                            target2.pressBrake();
                        } else {
                            target2.pressAccelerate();
                        }
                    } else if (Math.abs(relativeAngle) <= 30.0) {
                        if (relativeAngle < -0.0) {
                            target2.pressLeft();
                        } else {
                            target2.pressRight();
                        }

                        if (carSpeed <= rSpd3) {
                            target2.pressAccelerate();
                        } else {
                            target2.releaseAccelerate();

                            if (distance > rSpdAhead2) {
                                target2.releaseBrake();
                            } else {
                                target2.pressBrake();
                            }
                        }
                    } else if (Math.abs(relativeAngle) <= 60.0) {
                        if (relativeAngle < -0.0) {
                            target2.pressLeft();
                        } else {
                            target2.pressRight();
                        }

                        if (carSpeed <= rSpd1) {
                            target2.pressAccelerate();
                        } else if (carSpeed <= rSpd2) {
                            target2.releaseAccelerate();
                        } else if (carSpeed <= rSpd3) {
                            target2.releaseAccelerate();
                            target2.pressBrake();
                        } else {
                            target2.releaseAccelerate();
                            target2.pressBrake();
                        }
                    } else {
                        if (relativeAngle < -0.0) {
                            target2.pressLeft();
                        } else {
                            target2.pressRight();
                        }

                        if (carSpeed <= rSpd1) {
                            target2.pressAccelerate();
                        } else if (carSpeed <= rSpd2) {
                            target2.releaseAccelerate();
                        } else {
                            int result = (carSpeed < rSpd3) ? -1 : (carSpeed == rSpd3) ? 0 : 1;

                            target2.releaseAccelerate();
                            target2.pressHandbrake();
                        }
                    }
                }
            }
        }
    }
}
