// Stand-in for Minecraft's noise router: the fifteen density functions of a dimension.
package net.minecraft;

public record class_6953(class_6910 comp_414, class_6910 comp_415, class_6910 comp_416, class_6910 comp_417,
                         class_6910 comp_420, class_6910 comp_539, class_6910 comp_484, class_6910 comp_423,
                         class_6910 comp_424, class_6910 comp_485, class_6910 comp_4450, class_6910 comp_487,
                         class_6910 comp_428, class_6910 comp_429, class_6910 comp_430) {

    /** The router with every entry rewritten by the visitor. */
    public class_6953 method_41544(class_6910.class_6915 visitor) {
        return new class_6953(comp_414.method_40469(visitor), comp_415.method_40469(visitor),
            comp_416.method_40469(visitor), comp_417.method_40469(visitor), comp_420.method_40469(visitor),
            comp_539.method_40469(visitor), comp_484.method_40469(visitor), comp_423.method_40469(visitor),
            comp_424.method_40469(visitor), comp_485.method_40469(visitor), comp_4450.method_40469(visitor),
            comp_487.method_40469(visitor), comp_428.method_40469(visitor), comp_429.method_40469(visitor),
            comp_430.method_40469(visitor));
    }
}
