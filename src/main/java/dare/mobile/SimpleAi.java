/*
 * Drives every car controller it owns toward a chain of waypoints on the level's control graph.
 * init sets each car to the graph's start node. Each update takes the car's current waypoint and
 * moves to the next one once the car is close and aimed well enough. Otherwise it steers and sets
 * throttle, brake, nitro and handbrake from the angle and distance to the waypoint. A car with
 * repeated collisions switches to a staged recovery that brakes with the wheel turned and then
 * drives forward part of the way back.
 */
package dare.mobile;

public final class SimpleAi extends AiPlayerBase {

    /**
     * Shared counter that gives each instance made by the no-argument constructor a distinct id
     * string, starting at 0.
     */
    private static int nextId = 0;

    SimpleAi() {
        super("Simple AI id = " + (nextId++));
    }

    SimpleAi(final String ID) {
        super(ID);
    }

    /**
     * Controllers that are not CarController are skipped, and with no control graph the waypoints
     * are left unchanged.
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

    public final void update(final Level traceEntry) {
        ShortPoint target = null;
        DataBlock movePattern = traceEntry.getControllerInfo();
        int count = getControllerCount();

        for (int i = 0; i < count; ++i) {
            Controller ce = getController(i);

            if (!(ce instanceof CarController)) {
                continue;
            }
            CarController car = (CarController) ce;

            target = car.currentWaypoint(movePattern);
            if (target == null) {
                // With no waypoint the car coasts: only the accelerate and brake flags are
                // cleared.
                car.accelerating = false;
                car.braking = false;
            } else {
                int targetX = target.x;
                // Y is doubled for both points, so angles and distances treat the vertical axis as
                // stretched two to one, the same proportion as the half-height hit ellipse in
                // RaceManager.
                int targetY = target.y << 1;

                int myX = car.getBody().getPixelX();
                int myY = car.getBody().getPixelY() << 1;

                double targetAngle = Math.toDegrees(MathUtil.angleRadians(myX, myY, targetX, targetY));
                double distance = MathUtil.distance(myX, myY, targetX, targetY);

                double carSpeed = car.getNormalizedSpeed();

                // The reach radius grows with speed, node length and overallRating. For example,
                // speed 0 gives 55 × 1.3 = 71.5, while speed 10, length 30 and rating 1 give (1 +
                // 55) × 1.3 = 72.8.
                double distanceThreshold = (Math.abs((carSpeed * ((TrackNode) target).length) / 300.0) * car.overallRating + 55.0) * 1.3;

                if (distance < distanceThreshold) {
                    // The gap between the bearing to the target and the direction of travel,
                    // folded into 0–180; for example, 350 and 10 give 20.
                    double microcorrection = Math.abs(targetAngle - car.getMoveAngle());

                    if (microcorrection > 180.0) {
                        microcorrection = 360.0 - microcorrection;
                    }
                    // The waypoint counts as reached when the car moves within 35 degrees of it,
                    // or is inside half the radius in any direction. The car then moves to the
                    // next waypoint and is not steered until the next update.
                    if ((microcorrection < 35.0) || (distance < distanceThreshold / 2.0)) {
                        if ((target = car.nextWaypoint(movePattern)) == null) {
                            ErrorLog.log("WARNING: No next target!", null);
                        }
                        continue;
                    }
                }

                // Brake, handbrake and turn flags are cleared every update, so each branch below
                // sets only what it needs.
                car.braking = false;
                car.handbrake = false;
                car.turningLeft = false;
                car.turningRight = false;

                // Folded into −180 to 180 so that the sign picks the turn: negative steers left
                // and positive steers right. For example, heading 10 and target 350 give −340,
                // which folds to 20, a right turn.
                double relativeAngle = car.getHeading() - targetAngle;

                if (relativeAngle > 180.0) {
                    relativeAngle += -360.0;
                }
                if (relativeAngle < -180.0) {
                    relativeAngle += 360.0;
                }
                // Uses the direction of movement rather than the heading, so a sliding car is
                // judged by where it is actually going.
                double realAngle = Math.abs(car.getMoveAngle() - targetAngle);

                if (realAngle > 180.0) {
                    realAngle = 360.0 - realAngle;
                }

                // after repeated collisions start a recovery manoeuvre
                if ((car.recoveryPhase == 0) && (car.collisionCount > 22)) {
                    // Records the heading and position, and picks the turn side opposite to the
                    // one normal steering would choose for the same sign.
                    car.recoveryPhase = 1;
                    car.recoverRight = relativeAngle < -0.0;
                    car.recoveryHeading = MathUtil.roundToInt(car.getHeading());
                    car.recoveryX = myX;
                    car.recoveryY = myY;
                    car.collisionCount = 0;
                }

                if (car.recoveryPhase > 0) {
                    // Phase 1 lasts while the heading stays within 75 degrees (mod 180) of the
                    // recorded one. During it the car brakes with the wheel turned, unless the
                    // collision count reaches 20 again, which cancels recovery.
                    if ((car.recoveryPhase == 1) && (Math.abs(MathUtil.angleDifference(MathUtil.roundToInt(car.getHeading()), (car.recoveryHeading)) % 180) < 75)) {
                        if (car.collisionCount < 20) {
                            car.releaseAccelerate();
                            car.pressBrake();

                            if (car.recoverRight) {
                                car.pressRight();
                            } else {
                                car.pressLeft();
                            }
                        } else {
                            car.recoveryPhase = 0;
                        }
                    } else {
                        // Once the heading has turned far enough the car drives forward. The first
                        // update with positive speed starts phase 2 with a target of three
                        // quarters of the distance from the recorded spot.
                        car.releaseBrake();
                        car.pressAccelerate();

                        if (car.recoveryPhase == 1) {
                            if (car.getSpeed() > 0.0) {
                                car.recoveryDistance = MathUtil.roundToInt(MathUtil.distance(car.recoveryX, car.recoveryY, myX, myY) * 0.75);
                                car.recoveryPhase = 2;
                                car.recoveryTravelled = 0.0;
                            }
                        } else if ((car.recoveryTravelled > car.recoveryDistance) || (car.recoveryPhase > 100)) {
                            car.recoveryPhase = 0;
                            car.collisionCount = 0;
                        } else {
                            car.recoveryTravelled += car.getNormalizedSpeed();
                            car.recoveryPhase += 1;
                        }
                    }
                } else {
                    // All speed and distance thresholds scale with the car's brakeRating.
                    double rSpd1 = 5.0 * car.brakeRating;
                    double rSpd2 = 15.0 * car.brakeRating;
                    double rSpd3 = 22.0 * car.brakeRating;
                    double rSpdAhead = 1000.0 * car.brakeRating;
                    double rSpdAhead2 = 950.0 * car.brakeRating;
                    double leadDistance = 750.0 * car.brakeRating;

                    // Nitro is stopped on every update and restarted only on a straight, distant
                    // approach.
                    car.stopNitro();

                    // The steering error picks the band. Within 5 degrees the car only drives. Up
                    // to 15 and up to 30 degrees it steers while managing speed. Up to 60 it
                    // brakes according to speed, and beyond that it may pull the handbrake.
                    if (Math.abs(relativeAngle) <= 5.0) {
                        if (carSpeed <= rSpd3) {
                            car.pressAccelerate();

                            // Example with brakeRating 1: nitro fires only at speeds above 5 and
                            // at most 22, and more than 750 from the waypoint.
                            if ((distance > leadDistance) && (carSpeed > rSpd1)) {
                                car.startNitro();
                            } else {
                                car.stopNitro();
                            }
                        } else if ((realAngle > 30.0) && (distance < rSpdAhead)) {
                            car.releaseAccelerate();
                            car.pressBrake();
                        } else {
                            car.pressAccelerate();
                        }
                    } else if (Math.abs(relativeAngle) <= 15.0) {
                        if (relativeAngle < -0.0) {
                            car.pressLeft();
                        } else {
                            car.pressRight();
                        }

                        if (carSpeed <= rSpd3) {
                            car.pressAccelerate();
                        } else if ((realAngle > 30.0) && (distance < rSpdAhead)) {
                            car.releaseAccelerate();
                            car.pressBrake();
                        } else {
                            car.pressAccelerate();
                        }
                    } else if (Math.abs(relativeAngle) <= 30.0) {
                        if (relativeAngle < -0.0) {
                            car.pressLeft();
                        } else {
                            car.pressRight();
                        }

                        if (carSpeed <= rSpd3) {
                            car.pressAccelerate();
                        } else {
                            car.releaseAccelerate();

                            // Farther away than rSpdAhead2, the car coasts instead of braking.
                            if (distance > rSpdAhead2) {
                                car.releaseBrake();
                            } else {
                                car.pressBrake();
                            }
                        }
                    } else if (Math.abs(relativeAngle) <= 60.0) {
                        if (relativeAngle < -0.0) {
                            car.pressLeft();
                        } else {
                            car.pressRight();
                        }

                        // Low speed accelerates, middle speed coasts, and anything above rSpd2
                        // brakes.
                        if (carSpeed <= rSpd1) {
                            car.pressAccelerate();
                        } else if (carSpeed <= rSpd2) {
                            car.releaseAccelerate();
                        } else if (carSpeed <= rSpd3) {
                            car.releaseAccelerate();
                            car.pressBrake();
                        } else {
                            car.releaseAccelerate();
                            car.pressBrake();
                        }
                    } else {
                        if (relativeAngle < -0.0) {
                            car.pressLeft();
                        } else {
                            car.pressRight();
                        }

                        // Above rSpd2 on a turn this sharp, the throttle is released and the
                        // handbrake is pulled.
                        if (carSpeed <= rSpd1) {
                            car.pressAccelerate();
                        } else if (carSpeed <= rSpd2) {
                            car.releaseAccelerate();
                        } else {
                            int result = (carSpeed < rSpd3) ? -1 : (carSpeed == rSpd3) ? 0 : 1;

                            car.releaseAccelerate();
                            car.pressHandbrake();
                        }
                    }
                }
            }
        }
    }
}
