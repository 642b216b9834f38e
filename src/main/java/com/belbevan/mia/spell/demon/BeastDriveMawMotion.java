/*
 * Pure vector and scalar helpers for the maw's flight and jaw pose. They provide a quadratic arc
 * from start to end that is bowed by a control offset, and a cubic Bézier alternative. Both have
 * derivatives scaled per unit of duration. Frame helpers build an up vector perpendicular to a
 * travel axis, and progress curves drive size and lower-jaw opening. Nothing is stored between
 * calls, and each direction helper falls back to another vector and finally to +Z rather than
 * normalizing a near-zero vector.
 */
package com.belbevan.mia.spell.demon;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/** 獣牙の時間正規化運動と顎ジョイントを扱う純粋関数群。 */
public final class BeastDriveMawMotion {
    /**
     * This is tan 30°; bend divides it by four so the arc's starting tangent rises 30° above the
     * chord.
     */
    private static final double ARC_SLOPE = Math.tan(Math.PI / 6.0);
    public static final float BITE_OFFSET = 1.5F, EYE_Y = 3.0F; public static final Vec3 HEAD_HINGE = new Vec3(0, -4, 8), THROAT_ORIGIN = new Vec3(0, 1, -6); public static final double HEAD_LENGTH = 30, HEAD_RADIUS = 8;
    /**
     * Any side below zero picks the left eye; zero and positive values pick the right.
     */
    public static Vec3 eyeLocal(int side) { return new Vec3(side < 0 ? -8.015 : 8.015, EYE_Y, 6); }
    private BeastDriveMawMotion() {}

    /**
     * The chord is followed linearly while the control offset is weighted by 4t(1−t), which is 0
     * at both ends and 1 at t=0.5, so the midpoint is exactly start+(end−start)/2+control; u is
     * clamped to [0,1] first.
     */
    public static Vec3 point(Vec3 start, Vec3 control, Vec3 end, double u) { double t = Mth.m_14008_(u, 0, 1), arc = 4 * t * (1 - t); return start.m_82549_(end.m_82546_(start).m_82490_(t)).m_82549_(control.m_82490_(arc)); }
    /**
     * Derivative of point: chord plus control times 4(1−2t), i.e. +4 at t=0, 0 at the apex and −4
     * at the end; dividing by duration, floored to 1, gives displacement per unit of time.
     */
    public static Vec3 velocity(Vec3 start, Vec3 control, Vec3 end, double u, double duration) { double t = Mth.m_14008_(u, 0, 1), slope = 4 * (1 - 2 * t); return end.m_82546_(start).m_82549_(control.m_82490_(slope)).m_82490_(1.0 / Math.max(1.0, duration)); }

    public static Vec3 tangent(Vec3 start, Vec3 control, Vec3 end, double u) {
        // Passes duration 1 because only direction matters; falls back to the chord, then to +Z,
        // when the derivative vanishes.
        Vec3 fallback = end.m_82546_(start); Vec3 tangent = velocity(start, control, end, u, 1); if (tangent.m_82556_() > 1.0E-10) return tangent.m_82541_(); return fallback.m_82556_() > 1.0E-10 ? fallback.m_82541_() : new Vec3(0, 0, 1);
    }

    public static Vec3 normalized(Vec3 value, Vec3 fallback) { if (value.m_82556_() > 1.0E-10) return value.m_82541_(); if (fallback.m_82556_() > 1.0E-10) return fallback.m_82541_(); return new Vec3(0, 0, 1); }

    public static Vec3 planeUp(Vec3 axis, Vec3 cameraRight) {
        // Strips the axis component from cameraRight; if almost nothing is left, right is built
        // from world up, or from +Z when |axis.y| is at least 0.85 (within about 32° of vertical),
        // so right × axis is always perpendicular to axis.
        Vec3 right = cameraRight.m_82546_(axis.m_82490_(cameraRight.m_82526_(axis))); if (right.m_82556_() < 1.0E-8) { Vec3 r = Math.abs(axis.f_82480_) < 0.85 ? new Vec3(0, 1, 0) : new Vec3(0, 0, 1); right = axis.m_82537_(r); } return right.m_82541_().m_82537_(axis).m_82541_();
    }

    public static Vec3 transportUp(Vec3 fromDir, Vec3 toDir, Vec3 up) {
        // Rotates up by the rotation carrying a onto b (Rodrigues form with a×b and 1/(1+dot));
        // near-opposite directions skip the rotation to avoid dividing by almost zero, and the
        // result is re-projected off b so it stays perpendicular after rounding.
        Vec3 a = normalized(fromDir, toDir), b = normalized(toDir, fromDir); Vec3 axis = a.m_82537_(b); double dot = Mth.m_14008_(a.m_82526_(b), -1, 1); Vec3 rotated = dot < -0.9999 ? up : up.m_82549_(axis.m_82537_(up)).m_82549_(axis.m_82537_(axis.m_82537_(up)).m_82490_(1.0 / (1.0 + dot))); rotated = rotated.m_82546_(b.m_82490_(rotated.m_82526_(b))); return normalized(rotated, planeUp(b, new Vec3(1, 0, 0)));
    }

    public static Vec3 spawn(Vec3 eye, Vec3 aim, Vec3 cameraRight) {
        // Offsets from the eye ease in with distance: gate goes from 0 to 1 as distance goes from
        // 1 to 8, and each offset is also capped by a fraction of distance, so distance 8 gives
        // forward 1.6, right 0.9, up 0.28 while distance 1 gives 0.15, 0.2, 0.015.
        double distance = eye.m_82554_(aim); Vec3 forward = normalized(aim.m_82546_(eye), new Vec3(0, 0, 1)), up = planeUp(forward, cameraRight), right = forward.m_82537_(up).m_82541_(); double n = Mth.m_14008_((distance - 1) / 7, 0, 1), gate = smooth(n); double f = Math.min(distance * 0.2, Mth.m_14139_(gate, 0.15, 1.65)), r = Math.min(distance * 0.2, Mth.m_14139_(gate, 0.20, 0.90)), u = Math.min(distance * 0.035, Mth.m_14139_(gate, 0.015, 0.35)); return eye.m_82549_(forward.m_82490_(f)).m_82549_(right.m_82490_(r)).m_82549_(up.m_82490_(u));
    }

    /**
     * The arc's slope at the start is chord + 4·control, so a control of distance·tan30°/4 along
     * up makes the path leave 30° above the line to aim.
     */
    public static Vec3 bend(Vec3 spawn, Vec3 aim, Vec3 cameraRight) { Vec3 forward = normalized(aim.m_82546_(spawn), new Vec3(0, 0, 1)); double distance = spawn.m_82554_(aim); return planeUp(forward, cameraRight).m_82490_(distance * ARC_SLOPE / 4.0); }

    /**
     * Tilts d by 30° toward −up as cos30·d − sin30·up, after up has been made perpendicular to d.
     */
    public static Vec3 arrivalDirection(Vec3 direction, Vec3 up) { Vec3 d = normalized(direction, new Vec3(0, 0, 1)); up = normalized(up.m_82546_(d.m_82490_(up.m_82526_(d))), planeUp(d, new Vec3(1, 0, 0))); return d.m_82490_(Math.cos(Math.PI / 6.0)).m_82546_(up.m_82490_(0.5)).m_82541_(); }

    public static Vec3 withinCone(Vec3 direction, Vec3 reference, double maxAngle) {
        // Directions already within maxAngle of reference pass through unchanged; others are
        // pulled onto the cone's edge in the plane they share with reference.
        Vec3 vector = normalized(direction, reference), target = normalized(reference, vector); double cos = Mth.m_14008_(vector.m_82526_(target), -1, 1); if (cos >= Math.cos(maxAngle)) return vector; Vec3 side = normalized(vector.m_82546_(target.m_82490_(cos)), planeUp(target, new Vec3(1, 0, 0))); return target.m_82490_(Math.cos(maxAngle)).m_82549_(side.m_82490_(Math.sin(maxAngle))).m_82541_();
    }

    /**
     * Smoothstep of clamped progress mapped into 0.62..0.82, so progress 0.5 gives 0.72.
     */
    public static float scale(float progress) { float u = Mth.m_14036_(progress, 0, 1), e = u * u * (3 - 2 * u); return Mth.m_14179_(e, 0.62F, 0.82F); }
    public static Vec3 bodyDirection(Vec3 axis, Vec3 up, float progress) { return normalized(axis, new Vec3(0, 0, 1)); }
    public static float upperJawAngle(float progress) { return 0.0F; }
    public static float lowerJawAngle(float progress) { return 30.0F * opening(progress); }
    /**
     * Eases from 0.12 to fully open over the first 35% of progress, holds open until 60%, then
     * eases shut to 0 at the end; u=0.8 gives 0.5, i.e. 15° of lower jaw.
     */
    private static float opening(float progress) { float u = Mth.m_14036_(progress, 0, 1); float open = .12F + .88F * (float) smooth(Math.min(1, u / .35F)); return open * (1 - (float) smooth(Mth.m_14036_((u - .60F) / .40F, 0, 1))); }

    public static Vec3 upperHeadLocal(Vec3 local, float delta) { return HEAD_HINGE.m_82549_(upperHeadDirection(local.m_82546_(HEAD_HINGE), delta)); }
    public static Vec3 lowerJawLocal(Vec3 local, float delta) { return rotateJaw(local, -lowerJawAngle(delta)); }
    /**
     * Rotates about the X axis through HEAD_HINGE, leaving x unchanged; lowerJawLocal passes the
     * negated jaw angle.
     */
    public static Vec3 rotateJaw(Vec3 local, double angle) { Vec3 v = local.m_82546_(HEAD_HINGE); double r = Math.toRadians(angle), c = Math.cos(r), s = Math.sin(r); return HEAD_HINGE.m_82520_(v.f_82479_, v.f_82480_ * c + v.f_82481_ * s, -v.f_82480_ * s + v.f_82481_ * c); }
    public static Vec3 upperHeadDirection(Vec3 local, float delta) { double r = Math.toRadians(upperJawAngle(delta)), c = Math.cos(r), s = Math.sin(r); return new Vec3(local.f_82479_, local.f_82480_ * c + local.f_82481_ * s, -local.f_82480_ * s + local.f_82481_ * c); }
    public static Vec3 cubic(Vec3 p0, Vec3 p1, Vec3 p2, Vec3 p3, double u) { u = Mth.m_14008_(u, 0, 1); double q = 1 - u; return p0.m_82490_(q * q * q).m_82549_(p1.m_82490_(3 * q * q * u)).m_82549_(p2.m_82490_(3 * q * u * u)).m_82549_(p3.m_82490_(u * u * u)); }
    /**
     * Derivative of cubic, with the same duration-floored-to-1 scaling as velocity.
     */
    public static Vec3 cubicVelocity(Vec3 p0, Vec3 p1, Vec3 p2, Vec3 p3, double u, double duration) { u = Mth.m_14008_(u, 0, 1); double q = 1 - u; return p1.m_82546_(p0).m_82490_(3 * q * q).m_82549_(p2.m_82546_(p1).m_82490_(6 * q * u)).m_82549_(p3.m_82546_(p2).m_82490_(3 * u * u)).m_82490_(1.0 / Math.max(1.0, duration)); }
    /**
     * Smoothstep: 0 at 0, 1 at 1 and zero slope at both ends; every caller passes t already
     * limited to [0,1].
     */
    private static double smooth(double t) { return t * t * (3 - 2 * t); }
}
