package com.torvoto.la.matrix.junit;

import org.junit.Assert;
import org.junit.Test;

public class TestDummy1 {   
    @Test
    public void test01() {
        // Always passes, so a green run here only shows that JUnit loads and runs this package.
        Assert.assertEquals(1, 1);
     }
    
    @Test
    public void test02() {
     }
}
