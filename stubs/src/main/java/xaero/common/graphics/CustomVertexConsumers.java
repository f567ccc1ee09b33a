// Stand-in for Xaero's CustomVertexConsumers: its vertex buffers, named by the project only as a type.
package xaero.common.graphics;

/** The minimap's vertex buffers. */
public class CustomVertexConsumers {
}
