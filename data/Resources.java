// Writes the game's resource files, the mix files /res/g.bin, u.bin, r.bin, a.bin, m.bin and
// s.bin, into the folder given as the first argument. The build (pom.xml) runs it before
// packaging. The art is a blank placeholder: every picture and every sprite frame is a plain
// rectangle of one flat colour.
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

public class Resources {
    static File dir;

    public static void main(String[] args) throws Exception {
        dir = new File(args[0]);
        dir.mkdirs();
        pictures();
        sounds();
        spriteSheets();
        animationSets();
        stages();
        chapters();
    }

    // Little-endian writer.
    static class Out extends ByteArrayOutputStream {
        Out b(int... values) {
            for (int v : values) write(v);
            return this;
        }

        Out s(int... values) {
            for (int v : values) b(v & 0xFF, (v >> 8) & 0xFF);
            return this;
        }

        // Two bytes a character, low byte first.
        Out chars(String text) {
            for (char c : text.toCharArray()) s(c);
            return this;
        }

        // A length in bytes as a short, then the characters.
        Out text(String text) {
            return s(text.length() * 2).chars(text);
        }
    }

    // A mix file: the count, the offsets counted from the end of the table, then the entries.
    // The table ends with one more offset, at the end of the data, so that every entry has a
    // length.
    static void mix(String name, List<byte[]> entries) throws Exception {
        Out out = new Out();
        out.write(le(entries.size() + 1));
        int offset = 0;
        for (byte[] e : entries) {
            out.write(le(offset));
            offset += e.length;
        }
        out.write(le(offset));
        for (byte[] e : entries) out.write(e);
        try (FileOutputStream f = new FileOutputStream(new File(dir, name))) {
            out.writeTo(f);
        }
    }

    static byte[] le(int v) {
        return new byte[] {(byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)};
    }

    static byte[] png(int width, int height, int rgb) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) image.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    static byte[] lines(String... lines) {
        return new Out().chars(String.join("\r\n", lines)).toByteArray();
    }

    // g.bin: 0 intro logo, 1 and 2 the second intro screen, 3 the third, 4 the menu cover,
    // 5 help (three pages of 12 lines), 6 about, 7 the menu labels.
    static void pictures() throws Exception {
        List<byte[]> g = new ArrayList<>();
        g.add(png(80, 40, 0xC02020));
        g.add(png(152, 70, 0x3060C0));
        g.add(png(142, 40, 0x808080));
        g.add(png(80, 30, 0xE0C000));
        g.add(png(46, 76, 0xA05020));
        g.add(lines(
            "【操作】", "方向键：转身，再按行走", "确认键：与人交谈", "左软键：游戏菜单", "右软键：人物状态",
            "人物状态中：", "上下键选择属性", "确认键加一点", "右软键返回", "", "", "",
            "【战斗】", "左右键选择卡片", "上键出卡，下键收回", "3键切换攻防", "确认键出战",
            "最多出三张卡", "卡片组合决定攻击力", "生命为零则战败", "胜利获得经验", "战败失去一点属性", "", "",
            "【宝石】", "打败宝石武将得宝石", "宝石商人收购宝石", "铁匠用金钱升级装备",
            "武力升级武器", "生命升级铠甲", "智力升级披风", "智力达到要求掌握技能", "", "", "", ""));
        g.add(lines("【关于】", "一个有七章的故事游戏", "带卡片战斗", "", "示例工作室"));
        // The sound mark is character 22 of the whole text.
        g.add(lines("返回", "保存", "新游戏", "读取", "音乐音效 开", "帮助", "关于", "退出"));
        mix("g.bin", g);
    }

    // u.bin: menu, victory, defeat and gem sounds; under 256 bytes each, played as tones.
    static void sounds() throws Exception {
        List<byte[]> u = new ArrayList<>();
        for (int i = 0; i < 4; i++) u.add(new byte[] {2, 74, 58, (byte) (64 + i), 1, 0});
        mix("u.bin", u);
    }

    static final int[] COLORS = {
        0xF33, 0xC84, 0x606, 0xA4A, 0x4AA, 0x8A2, 0xCA2, 0x666, 0x888, 0x4C4,
        0xFC8, 0x2A6, 0xA62, 0xF0F, 0xFFF, 0x0AF, 0xF80, 0x08F, 0xA0F, 0x3C3,
        0xEEE, 0x777, 0xDB7, 0x444, 0x930, 0xFF0, 0x05C, 0x0C0};

    // A SpriteSheet2 entry: each frame {width, height, colour} is the top-left corner of one
    // block of colour index 1 and has a palette row of its own. Four palettes (Sprite.variant,
    // a gem's attribute) turn the colours.
    static byte[] sheet(int[][] frames) {
        Out o = new Out().b(16).s(frames.length);
        for (int i = 0; i < frames.length; i++) o.b(i).s(0, 0).b(frames[i][0], frames[i][1]);
        o.b(4, frames.length);
        for (int p = 0; p < 4; p++) {
            for (int[] f : frames) {
                int c = f[2];
                int r = c >> 8, gr = (c >> 4) & 15, bl = c & 15;
                int[] turned = {c, gr << 8 | bl << 4 | r, bl << 8 | r << 4 | gr, (15 - r) << 8 | (15 - gr) << 4 | (15 - bl)};
                for (int k = 0; k < 16; k++) o.s(k == 1 ? 0xF000 | turned[p] : 0);
            }
        }
        o.s(32, 32);
        for (int i = 0; i < 32 * 32 / 2; i++) o.b(0x11);
        return o.toByteArray();
    }

    // r.bin: 0 people, 1 cards and equipment, 2 scenery, 3 tiles, 6 icons, 7 frames.
    static void spriteSheets() throws Exception {
        List<byte[]> r = new ArrayList<>();
        int[][] people = new int[22][];
        for (int i = 0; i < 20; i++) people[i] = new int[] {16, 24, COLORS[i]};
        people[20] = new int[] {16, 24, 0xFFF};
        people[21] = new int[] {24, 12, 0x555};
        r.add(sheet(people));
        r.add(sheet(new int[][] {{16, 22, 0xFD6}, {24, 24, 0xF44}, {16, 16, 0xCCC}, {16, 16, 0x963}, {16, 16, 0xC3C}}));
        r.add(sheet(new int[][] {{24, 24, 0x472}}));
        r.add(sheet(new int[][] {{16, 16, 0x3A3}, {16, 16, 0x753}, {16, 16, 0xDC8}, {16, 16, 0x8DF}}));
        r.add(new byte[0]);
        r.add(new byte[0]);
        int[][] icons = new int[38][];
        for (int i = 0; i < 38; i++) icons[i] = new int[] {1, 1, 0};
        icons[36] = new int[] {12, 10, 0xFF0};
        icons[37] = new int[] {12, 10, 0xF80};
        r.add(sheet(icons));
        int[][] frames = new int[39][];
        for (int i = 0; i < 39; i++) frames[i] = new int[] {1, 1, 0};
        frames[0] = new int[] {6, 6, 0xFB2};
        frames[4] = new int[] {8, 8, 0xF44};
        frames[5] = new int[] {8, 8, 0x4CF};
        frames[6] = new int[] {8, 8, 0x4F4};
        for (int i = 11; i <= 19; i++) frames[i] = new int[] {8, 8, COLORS[i - 11]};
        frames[21] = new int[] {8, 4, 0xFB2};
        frames[22] = new int[] {4, 8, 0xFB2};
        frames[25] = new int[] {10, 8, 0x00F};
        for (int i = 26; i <= 35; i++) frames[i] = new int[] {6, 9, 0xFFF};
        frames[36] = new int[] {6, 9, 0xAAA};
        frames[37] = new int[] {6, 9, 0xF80};
        frames[38] = new int[] {8, 8, 0xF00};
        r.add(sheet(frames));
        for (int i = 8; i < 12; i++) r.add(new byte[0]);
        mix("r.bin", r);
    }

    // A SpriteSheet entry: its SpriteSheet2 id, frames of parts {part, dx, dy} placed from the
    // foot point, animations of frame indices, then the left, right, top and bottom extents.
    static byte[] animationSet(int sheetId, int[][][] frames, int[][] anims, int... extents) {
        Out o = new Out().b(17, sheetId).s(frames.length);
        for (int[][] frame : frames) {
            o.s(frame.length);
            for (int[] part : frame) o.b(part[0], part[1], part[2]);
        }
        o.b(0, 0, 0, 0).s(anims.length);
        for (int[] anim : anims) {
            o.s(anim.length);
            for (int step : anim) o.b(step);
        }
        return o.s(extents).toByteArray();
    }

    static int[][] repeat(int count, int[] anim) {
        int[][] anims = new int[count][];
        for (int i = 0; i < count; i++) anims[i] = anim;
        return anims;
    }

    // a.bin: 0-13 and 19 people and generals, 14 cards, 15 scenery, 16-18 weapon, armour, cape.
    static void animationSets() throws Exception {
        List<byte[]> a = new ArrayList<>();
        for (int set = 0; set < 24; set++) {
            if (set < 14 || set == 19) {
                // 0-2 stand right, down, up; 3-5 walk; 6 battle stance; 7 hit; 8 beaten.
                int[][] anims = repeat(9, new int[] {0});
                for (int i = 3; i < 6; i++) anims[i] = new int[] {0, 0};
                anims[7] = new int[] {1, 1, 0, 0};
                anims[8] = new int[] {2};
                a.add(animationSet(0, new int[][][] {{{set, -8, -24}}, {{20, -8, -24}}, {{21, -12, -12}}},
                    anims, -12, 12, -24, 0));
            } else if (set == 14) {
                // 1 a card, 2 its return, 3-17 the skills, 18 the menu's sixteen steps.
                int[][] anims = repeat(19, new int[] {1, 0, 1, 0, 1, 0});
                anims[0] = anims[1] = new int[] {0};
                anims[2] = new int[] {0, 0, 0};
                anims[18] = new int[16];
                for (int i = 0; i < 16; i++) anims[18][i] = i % 2;
                a.add(animationSet(1, new int[][][] {{{0, -8, -22}}, {{1, -12, -24}}}, anims, -12, 12, -24, 0));
            } else if (set == 15) {
                a.add(animationSet(2, new int[][][] {{{0, -12, -24}}}, repeat(1, new int[] {0}), -12, 12, -24, 0));
            } else if (set <= 18) {
                // The equipment's level 1-10 is its animation.
                a.add(animationSet(1, new int[][][] {{{set - 14, -8, -16}}}, repeat(11, new int[] {0}), -8, 8, -16, 0));
            } else {
                a.add(new byte[0]);
            }
        }
        mix("a.bin", a);
    }

    // m.bin, the Stage themes: tile sheet id, tile size, world columns and rows, the tiles, then
    // the maps as rectangles {x, y, width, height} in tiles; the last two maps are the battle
    // backdrops. Tiles: 0 floor, 1 wall, 2 battle ground, 3 a trigger's place.
    static byte[] stage(byte[][] tiles, int[][] maps) {
        Out o = new Out().b(3, 16, 16).s(tiles[0].length, tiles.length);
        for (byte[] row : tiles) o.write(row, 0, row.length);
        o.b(maps.length);
        for (int[] map : maps) o.s(map);
        return o.toByteArray();
    }

    static void fill(byte[][] tiles, int x, int y, int w, int h, int value) {
        for (int j = y; j < y + h; j++) for (int i = x; i < x + w; i++) tiles[j][i] = (byte) value;
    }

    // A walled room: wall all round, floor inside.
    static void room(byte[][] tiles, int[] map) {
        fill(tiles, map[0], map[1], map[2], map[3], 1);
        fill(tiles, map[0] + 1, map[1] + 1, map[2] - 2, map[3] - 2, 0);
    }

    static void stages() throws Exception {
        List<byte[]> m = new ArrayList<>();
        // Theme 0, chapter 0: map 0 the village (two cells of 176x224 wide, a screen of 176x220
        // or 176x208 each), map 1 the warp's room, map 2 the generals' ground (cells 8 to 10),
        // maps 3 and 4 battle backdrops.
        int[][] maps = {{0, 0, 22, 18}, {22, 0, 11, 14}, {0, 28, 33, 14}, {33, 0, 11, 14}, {33, 14, 11, 14}};
        byte[][] tiles = new byte[42][44];
        fill(tiles, 0, 0, 44, 42, 1);
        room(tiles, maps[0]);
        room(tiles, maps[1]);
        room(tiles, maps[2]);
        fill(tiles, 33, 0, 11, 28, 2);
        // Trigger places: next chapter, scene, training, warp, the way back, the gap in the
        // village's bottom wall out to the generals' ground, and the way back from there.
        fill(tiles, 5, 2, 1, 1, 3);
        fill(tiles, 1, 12, 1, 1, 3);
        fill(tiles, 9, 12, 1, 1, 3);
        fill(tiles, 5, 15, 1, 1, 3);
        fill(tiles, 30, 6, 1, 1, 3);
        fill(tiles, 10, 17, 2, 1, 3);
        fill(tiles, 10, 29, 2, 1, 3);
        m.add(stage(tiles, maps));
        // Theme 1, chapters 1-6: one room and two battle backdrops.
        maps = new int[][] {{0, 0, 11, 14}, {11, 0, 11, 14}, {22, 0, 11, 14}};
        tiles = new byte[14][33];
        room(tiles, maps[0]);
        fill(tiles, 11, 0, 22, 14, 2);
        fill(tiles, 5, 2, 1, 1, 3);
        m.add(stage(tiles, maps));
        mix("m.bin", m);
    }

    // A chapter of s.bin.
    static class Chapter {
        int theme;
        List<int[]> pools = new ArrayList<>();
        List<byte[]> triggers = new ArrayList<>();
        List<Out> actors = new ArrayList<>();
        int[][] cellTriggers, cellActors;
        List<String> texts = new ArrayList<>();
        List<byte[]> scripts = new ArrayList<>();

        Chapter(int theme, int cells) {
            this.theme = theme;
            cellTriggers = new int[cells][];
            cellActors = new int[cells][];
        }

        // A pool: its animation set (the actors' kind), extra actor slots, size.
        void pool(int kind, int extra, int size) {
            pools.add(new int[] {kind, extra, size});
        }

        // Type, rectangle in world pixels, arguments from byte 18.
        void trigger(int type, int x1, int y1, int x2, int y2, int... args) {
            Out o = new Out().b(type, 0, 0, 0, 0, 0, 0, 0, 0, 0).s(x1, y1, x2, y2);
            triggers.add(o.b(args).toByteArray());
        }

        // Data (kind, x, y, frame, palette, then byte 7 on), name, dialogs {speaker, lines...}.
        void actor(int kind, int x, int y, int frame, int[] more, String name, int[]... dialogs) {
            Out data = new Out().b(kind).s(x, y).b(frame, 0).b(more);
            Out o = new Out().b(data.size() - 7);
            o.write(data.toByteArray(), 0, data.size());
            o.text(name).b(dialogs.length);
            for (int[] d : dialogs) {
                o.b(d[0], d.length - 1);
                for (int i = 1; i < d.length; i++) o.s(d[i]);
            }
            actors.add(o);
        }

        byte[] bytes() {
            Out o = new Out().s(176, 224).b(1, 0, theme).b(pools.size());
            for (int[] p : pools) o.b(p);
            o.b(triggers.size());
            for (byte[] t : triggers) {
                o.b(t.length - 18);
                o.write(t, 0, t.length);
            }
            o.b(actors.size());
            for (Out a : actors) o.write(a.toByteArray(), 0, a.size());
            list(o, cellTriggers);
            o.b(1, 0);
            list(o, cellActors);
            o.b(texts.isEmpty() ? 0 : 1);
            if (!texts.isEmpty()) {
                o.b(texts.size());
                for (String t : texts) o.text(t);
            }
            o.b(scripts.isEmpty() ? 0 : 1);
            if (!scripts.isEmpty()) {
                o.s(scripts.size());
                for (byte[] s : scripts) o.s(s.length).write(s, 0, s.length);
            }
            return o.toByteArray();
        }

        static void list(Out o, int[][] lists) {
            for (int[] ids : lists) {
                if (ids == null) ids = new int[0];
                o.b(ids.length).b(ids);
            }
        }
    }

    static final int[] NONE = {};

    static void chapters() throws Exception {
        List<byte[]> s = new ArrayList<>();
        s.add(chapter0().bytes());
        for (int level = 1; level < 7; level++) {
            // One room: the player, a trigger to the next chapter above the start, and the
            // scenery of the two battle backdrops (cells 1 and 2).
            Chapter c = new Chapter(1, 3);
            c.pool(0, 0, 1);
            cardPools(c);
            c.trigger(3, 80, 32, 96, 48, 0);
            c.actor(0, 88, 150, 1, new int[] {0, 5, 9}, "主角");
            c.actor(15, 264, 120, 0, NONE, "");
            c.actor(15, 440, 120, 0, NONE, "");
            c.cellTriggers[0] = new int[] {0};
            c.cellActors[1] = new int[] {1};
            c.cellActors[2] = new int[] {2};
            s.add(c.bytes());
        }
        mix("s.bin", s);
    }

    // Cards (gems, rosters, squads, a reward), scenery, weapon, armour and cape.
    static void cardPools(Chapter c) {
        c.pool(14, 50, 40);
        c.pool(15, 0, 2);
        c.pool(16, 2, 2);
        c.pool(17, 2, 2);
        c.pool(18, 2, 2);
    }

    // Chapter 0, 第一章 诞生, theme 0. The player starts at (88, 200) in the village; around the
    // start: the next chapter above, the scene trigger to the left, training to the right, the
    // warp below; the people in the row above; the generals' ground through the gap in the wall
    // below, a map of its own, so that no general is about while a script runs in the village.
    static Chapter chapter0() {
        Chapter c = new Chapter(0, 12);
        for (int kind : new int[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 13}) c.pool(kind, 0, 1);
        cardPools(c);
        // 0 the scene at story value 1 (script 0, which moves the story to 2).
        c.trigger(0, 16, 192, 32, 208, 1, -1, 0, -1);
        // 1 training at story value 0: force above 5 gains 16, enough for a level-2 weapon, story
        // to 1.
        c.trigger(2, 144, 192, 160, 208, 0, 0, 5, 1, 16);
        // 2 the warp to map 1, tile (27, 6); 4 the way back to map 0, tile (5, 13).
        c.trigger(1, 80, 240, 96, 256, 0, 2, 1, 27, 6);
        // 3 the next chapter at story value 2.
        c.trigger(3, 80, 32, 96, 48, 2);
        c.trigger(1, 480, 96, 496, 112, 0, 2, 0, 5, 13);
        // 5 the gap out to map 2, tile (10, 32); 6 the way back to map 0, tile (10, 16).
        c.trigger(1, 160, 272, 192, 288, 0, 2, 2, 10, 32);
        c.trigger(1, 160, 464, 192, 480, 0, 2, 0, 10, 16);
        // Actor 0's bytes 7-9: respawn map 0, tile (5, 12).
        c.actor(0, 88, 200, 1, new int[] {0, 5, 12}, "主角");
        c.actor(1, 136, 120, 1, new int[] {0}, "村民", new int[] {1, 0x1000, 1, 0x1002});
        // The strong general keeps to the far end, away from the way in.
        c.actor(2, 456, 600, 1, new int[] {2, 0, 0, 60, 0, 100}, "强敌武将");
        c.actor(3, 176, 560, 1, new int[] {1}, "巡逻武将");
        c.actor(4, 320, 550, 1, new int[] {1}, "巡逻武将");
        c.actor(5, 48, 150, 1, new int[] {0, 0, 0, 2, 0, 12}, "剑客");
        c.actor(6, 40, 120, 1, new int[] {3}, "宝石商人");
        c.actor(7, 296, 72, 1, new int[] {4}, "武器铁匠");
        c.actor(8, 296, 136, 1, new int[] {5}, "铠甲铁匠");
        c.actor(9, 296, 200, 1, new int[] {6}, "披风裁缝");
        // Tactic 7: at story value 2 touching the elder runs script 1.
        c.actor(10, 200, 120, 1, new int[] {7, 2, 1}, "长老");
        c.actor(13, 88, 600, 1, new int[] {2, 0, 0, 1, 1, 10}, "宝石武将");
        c.actor(15, 616, 120, 0, NONE, "");
        c.actor(15, 616, 344, 0, NONE, "");
        c.cellActors[0] = c.cellActors[1] = new int[] {1, 6, 7, 8, 9, 10};
        c.cellTriggers[0] = c.cellTriggers[1] = new int[] {0, 1, 2, 3, 5};
        c.cellTriggers[2] = new int[] {4};
        for (int cell = 8; cell <= 10; cell++) {
            c.cellActors[cell] = new int[] {2, 3, 4, 11};
            c.cellTriggers[cell] = new int[] {6};
        }
        c.cellActors[3] = new int[] {12};
        c.cellActors[7] = new int[] {13};
        c.texts.add("你好，我是村里的村民。");
        c.texts.add("你好！这里是什么地方？");
        c.texts.add("左边有剑客，右边可以修炼，下面通往小屋。");
        // Script 0, the scene: no follow, camera set and pan, the swordsman placed and moved
        // with a wait in one block, his line, his frame, an event, the story value, follow the
        // player again, then the battle.
        Out scene = new Out()
            .b(11).s(-1)
            .b(2).s(0, 60)
            .b(3).s(60, 60)
            .b(0)
            .b(4).s(5, 48, 150)
            .b(5).s(5, 72, 150)
            .b(10).s(5)
            .b(1);
        scene.b(6).s(5).text("来者何人？先过我这一关！");
        scene.b(7).s(5, 0x8000)
            .b(9).s(0, 5, 0)
            .b(12).s(2)
            .b(11).s(0)
            .b(8).s(5);
        c.scripts.add(scene.toByteArray());
        Out elder = new Out().b(6).s(10).text("你已经通过考验，去上面的出口吧。");
        c.scripts.add(elder.b(7).s(10, 1).toByteArray());
        return c;
    }
}
