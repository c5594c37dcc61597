/*
 * Builds a fixed 3D scene of flat polygon faces once in init (a padlock body with a raised plate,
 * keyhole, tube shackle, two tilted orbit rings and small octahedra on the outer ring), then draws
 * it on each draw call. Each draw sets time-driven rotation angles, caches their sines and
 * cosines, and only then projects, lights, depth-sorts and fills the faces. rotate reads those
 * cached values, so it is only meaningful after draw has set them. Each Face keeps its own
 * per-frame results (projection, depth, lighting) between the transform pass and the paint pass.
 */
package com.ralledor.network

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

class SecuritySceneRenderer {
    private val faces = mutableListOf<Face>()
    private val ordered = mutableListOf<Face>()
    private val p = Paint(Paint.ANTI_ALIAS_FLAG)
    private val path = Path()
    private val boundsTmp = RectF()
    /**
     * light is the normalized light direction, and half lies halfway between it and the view axis
     * (0,0,1); draw uses the two for diffuse and specular shading.
     */
    private val light = V(-.55f, .8f, 1.8f).n()
    private val half = (light + V(0f, 0f, 1f)).n()

    init {
        solid(roundedOutline(.57f, .45f, .14f, -.30f), .17f, -.17f, .055f, 0xFF183D60.toInt(), 0xFF648DAF.toInt())
        // The inner plate's front sits at z .218, in front of the body's front at .17, so it
        // stands proud of the body.
        solid(roundedOutline(.46f, .34f, .10f, -.30f), .218f, .195f, .018f, 0xFF10263D.toInt(), 0xFF2B6187.toInt())
        // Keyhole: a round opening plus a tapered slot below it.
        val ring = (0..23).map { i ->
            val a = 2f * PI.toFloat() * i / 24f
            // The keyhole points sit at z .238, just ahead of the plate, so they sort nearer and
            // draw over it.
            V(cos(a) * .095f, -.24f + sin(a) * .095f, .238f)
        }
        faces += Face(ring, 0xFF071425.toInt(), .15f)
        // The listed order winds clockwise, which gives a -z normal; reversing it turns the normal
        // toward the viewer so the face is not culled.
        faces += Face(listOf(V(-.038f,-.28f,.240f),V(.038f,-.28f,.240f),V(.065f,-.48f,.240f),V(-.065f,-.48f,.240f)).reversed(), 0xFF071425.toInt(), .15f)
        val shackle = ArrayList<V>()
        // The left leg rises from y .10 to .52, the arc runs over the top from angle π to 0 around
        // (0,.52), and the right leg comes back down to .10.
        for (i in 0..3) shackle += V(-.34f, .10f + i * .14f, 0f)
        for (i in 1..28) { val a = PI.toFloat() - PI.toFloat() * i / 28f; shackle += V(cos(a) * .34f, .52f + sin(a) * .34f, 0f) }
        for (i in 1..3) shackle += V(.34f, .52f - i * .14f, 0f)
        tube(shackle, .083f, 14, 0xFFA8BCCF.toInt(), 1f)

        orbit(1.03f, .016f, .64f, -.18f, 0xFF6B99DE.toInt())
        orbit(1.29f, .010f, -.56f, .20f, 0xFF5878B7.toInt())
        // Five octahedra are spaced 72° apart on the radius-1.29 circle and tilted like the second
        // orbit, so they ride on that ring; the first is larger.
        for (i in 0..4) {
            val a = 2f * PI.toFloat() * i / 5f + .20f
            val c = tilt(V(cos(a) * 1.29f, sin(a) * 1.29f, 0f), -.56f, .20f)
            octa(c, if (i == 0) .055f else .034f, if (i % 2 == 0) 0xFF74DAEE.toInt() else 0xFFB5C8E3.toInt())
        }
        // Draw re-sorts ordered every frame, while faces keeps construction order.
        ordered += faces
    }

    /**
     * Returns 28 points: a 90° arc of seven points (15° steps) around each corner centre inset by
     * r, running counterclockwise from the top-right corner.
     */
    private fun roundedOutline(hw: Float, hh: Float, r: Float, y: Float): List<V> {
        val pts = ArrayList<V>()
        val corners = listOf(V(hw-r,hh-r+y,0f),V(-hw+r,hh-r+y,0f),V(-hw+r,-hh+r+y,0f),V(hw-r,-hh+r+y,0f))
        corners.forEachIndexed { ci, c ->
            for (step in 0..6) {
                val a = ((ci * 90f) + step * 15f) * PI.toFloat() / 180f
                pts += c + V(cos(a) * r, sin(a) * r, 0f)
            }
        }
        return pts
    }

    /**
     * Extrudes the outline: an inner front cap shrunk by (1 - bevel*1.6), e.g. .912 for bevel
     * .055, with x scaled about 0 and y about the centroid; bevel quads join it to the outer ring;
     * side walls run back to z back. No back cap is added.
     */
    private fun solid(outline: List<V>, front: Float, back: Float, bevel: Float, fill: Int, edge: Int) {
        val cy = outline.map { it.y }.average().toFloat()
        val outer = outline.map { V(it.x, it.y, front - bevel) }
        val inner = outline.map { V(it.x * (1f - bevel * 1.6f), cy + (it.y - cy) * (1f - bevel * 1.6f), front) }
        faces += Face(inner, fill, .25f, polish = true)
        for (i in outer.indices) {
            val j = (i + 1) % outer.size
            faces += Face(listOf(outer[i], V(outer[i].x, outer[i].y, back), V(outer[j].x, outer[j].y, back), outer[j]), edge, .80f)
            faces += Face(listOf(outer[i], outer[j], inner[j], inner[i]), edge, 1f)
        }
    }

    /**
     * Each ring circles its path point in the plane formed by z and a side vector that lies in XY,
     * perpendicular to the tangent; at the ends the tangent uses a one-sided difference. Quads
     * join consecutive rings, leaving both ends open.
     */
    private fun tube(points: List<V>, radius: Float, seg: Int, color: Int, metal: Float) {
        val rings = points.mapIndexed { i, c ->
            val tangent = (points[(i + 1).coerceAtMost(points.lastIndex)] - points[(i - 1).coerceAtLeast(0)]).n()
            val side = V(-tangent.y, tangent.x, 0f)
            (0 until seg).map { s -> val a = 2f * PI.toFloat() * s / seg; c + side * (cos(a) * radius) + V(0f,0f,sin(a) * radius) }
        }
        for (r in 0 until rings.lastIndex) {
            for (s in 0 until seg) {
                val s2 = (s + 1) % seg
                faces += Face(listOf(rings[r][s], rings[r][s2], rings[r + 1][s2], rings[r + 1][s]), color, metal)
            }
        }
    }

    /**
     * Rotates about the X axis by x, then about the Y axis by y.
     */
    private fun tilt(v: V, x: Float, y: Float): V {
        val y1 = v.y * cos(x) - v.z * sin(x)
        val z1 = v.y * sin(x) + v.z * cos(x)
        return V(v.x * cos(y) + z1 * sin(y), y1, -v.x * sin(y) + z1 * cos(y))
    }

    private fun orbit(radius: Float, thick: Float, rx: Float, ry: Float, color: Int) {
        // The 65th point repeats the first, so the tube closes into a full ring.
        val pts = (0..64).map { i -> val a = 2f*PI.toFloat()*i/64f; V(cos(a)*radius, sin(a)*radius, 0f) }
        val before = faces.size
        tube(pts, thick, 5, color, .80f)
        // Faces are rebuilt so their normals come from the tilted points.
        for (i in before until faces.size) faces[i] = Face(faces[i].points.map { tilt(it, rx, ry) }, faces[i].color, faces[i].metal)
    }

    /**
     * Upper four triangles are marked glow, which lets them skip back-face culling in draw.
     */
    private fun octa(center: V, size: Float, color: Int) {
        val a = listOf(V(size,0f,0f), V(0f,size,0f), V(-size,0f,0f), V(0f,-size,0f))
        for (i in 0..3) {
            faces += Face(listOf(center + a[i], center + a[(i+1)%4], center + V(0f,0f,size)), color, 1f, glow = true)
            faces += Face(listOf(center + a[(i+1)%4], center + a[i], center + V(0f,0f,-size)), color, 1f)
        }
    }

    /**
     * Applies Y, then X, then Z rotation using the cached sines and cosines; before the first draw
     * they give identity.
     */
    private fun rotate(v: V): V {
        val x1 = v.x * cy + v.z * sy
        val z1 = -v.x * sy + v.z * cy
        val y1 = v.y * cx - z1 * sx
        val z2 = v.y * sx + z1 * cx
        return V(x1 * cz - y1 * sz, x1 * sz + y1 * cz, z2)
    }

    private var ry = 0f; private var rx = 0f; private var rz = 0f
    private var sy = 0f; private var cy = 1f; private var sx = 0f; private var cx = 1f; private var sz = 0f; private var cz = 1f

    fun draw(c: Canvas, w: Float, h: Float, day: Boolean, time: Float) {
        if (w <= 0 || h <= 0) return
        // Cubic ease-out over the first .85 s: at time .425, introRaw .5 gives intro .875.
        val introRaw = (time / .85f).coerceIn(0f, 1f)
        val intro = 1f - (1f - introRaw).pow(3)
        ry = -.48f + sin(time * .44f) * .15f - (1f - intro) * .55f
        rx = -.17f + sin(time * .31f) * .045f
        rz = sin(time * .22f) * .025f
        cy = cos(ry); sy = sin(ry); cx = cos(rx); sx = sin(rx); cz = cos(rz); sz = sin(rz)
        // For example, w 1000 and h 400 give min(300, 162) = 162, before the intro factor.
        val scale = min(w * .30f, h * .405f) * (.90f + intro * .10f)
        val cx0 = w * .50f
        val cy0 = h * .47f + sin(time * .75f) * h * .012f + (1f - intro) * h * .11f
        p.style = Paint.Style.FILL
        p.shader = RadialGradient(cx0, h*.89f, scale*.92f, intArrayOf(if(day)0x39446D9A else 0xBB020813.toInt(), Color.TRANSPARENT), null, Shader.TileMode.CLAMP)
        // Shadow disc squashed vertically to 22% around the floor line at 89% height.
        c.save(); c.scale(1f, .22f, cx0, h*.89f); c.drawCircle(cx0, h*.89f, scale*.92f, p); c.restore(); p.shader = null
        p.style = Paint.Style.STROKE; p.strokeWidth = max(1f,h/390f); p.color = if (day) 0x334D7CFE else 0x335CA4D2
        c.drawOval(cx0-scale*1.18f, h*.89f-scale*.13f, cx0+scale*1.18f, h*.89f+scale*.13f, p); p.style = Paint.Style.FILL

        for (f in ordered) {
            val n = rotate(f.normal)
            f.facing = n.z
            f.depth = 0f
            val diffuse = max(0f, n.dot(light))
            f.light = .25f + diffuse * .75f
            f.specular = max(0f, n.dot(half)).pow(24) * f.metal
            for (i in f.points.indices) {
                // Perspective with the eye at z 4.5: r.z 0 gives 1 and r.z .5 gives 1.125.
                val r = rotate(f.points[i]); val persp = 4.5f / (4.5f-r.z)
                f.projected[i*2] = cx0 + r.x*scale*persp
                f.projected[i*2+1] = cy0 - r.y*scale*persp
                f.depth += r.z / f.points.size
            }
        }
        // Painter's order: ascending mean z draws the farthest faces first.
        ordered.sortWith(compareBy { it.depth })
        for (f in ordered) {
            if (f.facing < -.02f && !f.glow) continue
            val pts = f.projected
            path.reset(); path.moveTo(pts[0], pts[1])
            for (i in 1 until f.points.size) path.lineTo(pts[i*2], pts[i*2+1])
            path.close()
            val baseColor = if (day) mixColor(f.color, 0xFFAAC9E2.toInt(), .12f) else f.color
            // light (.25 to 1) scales each channel, and specular adds a bluish highlight, clamped
            // to 0 to 255.
            val shaded = Color.rgb(
                (Color.red(baseColor) * f.light + f.specular * 145).toInt().coerceIn(0,255),
                (Color.green(baseColor) * f.light + f.specular * 165).toInt().coerceIn(0,255),
                (Color.blue(baseColor) * f.light + f.specular * 180).toInt().coerceIn(0,255)
            )
            p.color = if (f.glow) mixColor(baseColor, 0xFFFFFFFF.toInt(), .20f) else shaded
            if (f.polish) {
                path.computeBounds(boundsTmp, true)
                // Sweep ranges .36 to .60; the highlight stop sits .13 before it.
                val sweep = (.48f + sin(time * .25f) * .12f).coerceIn(.15f, .80f)
                p.shader = LinearGradient(boundsTmp.left, boundsTmp.top, boundsTmp.right, boundsTmp.bottom,
                    intArrayOf(mixColor(shaded, 0xFFFFFFFF.toInt(), .18f), shaded, mixColor(shaded, 0xFF91D3F7.toInt(), .32f), shaded),
                    floatArrayOf(0f, (sweep - .13f).coerceAtLeast(.01f), sweep, 1f), Shader.TileMode.CLAMP)
            }
            c.drawPath(path, p); p.shader = null
        }
        p.color = if (day) 0xAA3C76A5.toInt() else 0xAA91D9F2.toInt()
        for (i in 0 until 8) {
            val a = time * .035f + i * 2.399f
            // Orbit radii cycle through 1.42, 1.54 and 1.66 times scale, on an ellipse flattened
            // to .61 vertically.
            val rr = scale * (1.42f + i % 3 * .12f)
            val x = cx0 + cos(a) * rr; val y = cy0 + sin(a) * rr * .61f
            c.drawCircle(x, y, h/310f * if (i % 3 == 0) 1.2f else .65f, p)
        }
    }

    private data class V(val x: Float, val y: Float, val z: Float) {
        operator fun plus(o: V) = V(x+o.x,y+o.y,z+o.z)
        operator fun minus(o: V) = V(x-o.x,y-o.y,z-o.z)
        operator fun times(s: Float) = V(x*s,y*s,z*s)
        fun cross(o: V) = V(y*o.z-z*o.y,z*o.x-x*o.z,x*o.y-y*o.x)
        /**
         * The magnitude floor avoids dividing by zero for zero-length vectors.
         */
        fun n(): V { val m = sqrt(x*x+y*y+z*z).coerceAtLeast(.0001f); return this * (1f/m) }
        fun dot(o: V) = x*o.x+y*o.y+z*o.z
    }

    private class Face(val points: List<V>, val color: Int, val metal: Float, val polish: Boolean = false, val glow: Boolean = false) {
        /**
         * The normal comes from the first three points, so the winding order decides which way a
         * face looks.
         */
        val normal = (points[1]-points[0]).cross(points[2]-points[0]).n()
        /**
         * Interleaved x,y per point, overwritten on every draw.
         */
        val projected = FloatArray(points.size*2)
        var depth = 0f; var facing = 0f; var light = 0f; var specular = 0f
    }
}
