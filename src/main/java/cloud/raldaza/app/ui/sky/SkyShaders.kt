/*
 * Holds the AGSL source for two sky layers and compiles each into a RuntimeShader. The planet
 * program maps each fragment to a virtual canvas whose Y runs upward from uTop. It measures the
 * distance to the limb and returns black deep inside the disk. Otherwise it shades banded, warped
 * cloud noise, then dims the sky above the crest and adds a dither. The pulse program is a
 * function of distance from a circle's edge and elapsed seconds. It draws a glow at the edge and a
 * hump that travels outward. Both programs share the same theme() hue rotation, so equal uHue and
 * uSat keep their palettes matched.
 */
package cloud.raldaza.app.ui.sky

import android.graphics.RuntimeShader
import androidx.annotation.RequiresApi

// ── ПЛАНЕТА ─ АНИМИРОВАННЫЙ ГАЗОВЫЙ ИСПОЛИН ──
const val PLANET_AGSL = """
uniform float2 uRes;
uniform float uTop;
uniform float uTime;
uniform float uLight;
uniform float uWarn;
uniform float uCrest;  // высота гребня на холсте, пиксели
uniform float3 uBody;  // глубина под кромкой: чистый чёрный, затемнение 0.82, затемнение 0.3
uniform float4 uSky;   // небо: затемнение у верха, у начала спада, высота начала и конца спада над гребнем
uniform float uSkyRadial; // 0: высота считается от гребня по вертикали, 1: по расстоянию до кромки
uniform float uHue;    // тема: поворот оттенка, радианы
uniform float uSat;    // тема: насыщенность, 1 как есть

float hash(float2 p){ p = fract(p*float2(123.34, 456.21)); p += dot(p, p+45.32); return fract(p.x*p.y); }
float vnoise(float2 p){
  float2 i = floor(p), f = fract(p);
  // Узлы решётки по кругу: хеш перемножает координаты, и на больших числах (облака уплыли далеко)
  // ему не хватает точности float. Шум тогда вырождается в прямые полосы.
  i = mod(i, 512.0);
  f = f*f*(3.0-2.0*f);
  float2 j = mod(i + 1.0, 512.0);
  float a = hash(i), b = hash(float2(j.x, i.y)), c = hash(float2(i.x, j.y)), d = hash(j);
  return mix(mix(a,b,f.x), mix(c,d,f.x), f.y);
}
float fbm(float2 p){
  float2x2 M = float2x2(1.62, 1.18, -1.18, 1.62);
  float v = 0.0, a = 0.5;
  for(int i=0;i<5;i++){ v += a*vnoise(p); p = M*p; a *= 0.5; }
  return v;
}
// Тема оформления: поворот оттенка синих частей вокруг оси серого и их насыщенность, как
// theme() в planet.ts и pulse.ts десктопа. Янтарь тревоги не поворачивается.
float3 theme(float3 c){
  float3 k = float3(0.57735);
  float ca = cos(uHue);
  c = c*ca + cross(k, c)*sin(uHue) + k*dot(k, c)*(1.0 - ca);
  return mix(float3(dot(c, float3(0.299, 0.587, 0.114))), c, uSat);
}
float3x3 rotX(float a){ float c=cos(a),s=sin(a); return float3x3(1.0,0.0,0.0, 0.0,c,-s, 0.0,s,c); }

float3 bandColor(float t){
  float3 c_deep  = float3(0.02, 0.05, 0.13);
  float3 c_belt  = float3(0.05, 0.16, 0.42);
  float3 c_mid   = float3(0.10, 0.32, 0.68);
  float3 c_zone  = float3(0.23, 0.50, 0.86);
  float3 c_light = float3(0.65, 0.80, 1.00);
  float3 col = mix(c_deep, c_belt, smoothstep(0.0,0.32,t));
  col = mix(col, c_mid,  smoothstep(0.30,0.55,t));
  col = mix(col, c_zone, smoothstep(0.55,0.80,t));
  col = mix(col, c_light,smoothstep(0.80,1.0,t));
  return col;
}

// Цвет точки виртуального холста планеты (g: как gl_FragCoord, ось Y снизу).
float3 shade(float2 g){
  float2 uv = g / uRes;
  float aspect = uRes.x / uRes.y;
  float2 p = uv - 0.5;
  p.x *= aspect;

  // Размещение, формула лендинга: планета огромна, в кадре только верхняя шапка; на узкой
  // (портретной) панели она круглее и выше, чем на широком экране.
  float f = clamp((aspect - 0.55)/0.45, 0.0, 1.0);
  float R = mix(0.60, 1.40, f);
  float stretchX = mix(1.0, 1.22, f);
  float2 C = float2(0.0, mix(-0.88, -1.62, f));
  float2 d = p - C;
  d.x /= stretchX;
  float r2 = dot(d,d);
  float3 col = float3(0.0);
  // Ночная сторона: глубже uBody.x под кромкой планета чисто чёрная. Выходим до шума.
  float depth = (R - sqrt(r2)) * uRes.y;
  if (depth >= uBody.x) { return float3(0.0); }

  // Солнце выходит из-за диска: ночью оно позади и ниже, днём спереди сверху.
  float3 L = normalize(mix(float3(-0.55, -0.10, -0.55), float3(-0.34, 0.30, 0.62), uLight));
  // Тревожный тон (переподключение): лимб теплеет к янтарю.
  float3 rimTint = mix(theme(float3(0.62, 0.80, 1.0)), float3(1.0, 0.72, 0.38), uWarn);

  if(r2 < R*R){
    float z = sqrt(R*R - r2);
    float3 n = float3(d, z) / R;
    float3 rn = rotX(-0.16) * n;
    float lat = asin(clamp(rn.y, -1.0, 1.0));
    float lon = atan(rn.x, rn.z);
    float2 tc = float2(lon*1.5, lat*6.5);
    tc.x += uTime*0.045;

    float w1 = fbm(tc + float2(0.0, uTime*0.010));
    float w2 = fbm(tc*1.07 + float2(4.7, 1.3) - float2(uTime*0.012, 0.0));
    float2 warp = (float2(w1, w2) - 0.5) * float2(2.3, 0.72);
    float n1 = fbm(tc + warp*2.2);
    float n2 = fbm(tc*2.4 + warp*1.4 + 7.0);
    float n3 = fbm(tc*5.6 + warp*1.8 + 13.0);
    float detail = mix(mix(n1, n2, 0.42), n3, 0.26);

    float by = lat*7.0 + (fbm(float2(lat*2.2, 3.1))-0.5)*1.4 + warp.x*0.8;
    float stripes = sin(by*3.0 + detail*1.4);
    stripes = sign(stripes)*pow(abs(stripes), 0.72);
    float t = mix(clamp(0.5 + 0.5*stripes, 0.0, 1.0), detail, 0.34);

    float3 surf = theme(bandColor(t));
    surf *= 0.5 + 1.0*detail;
    surf *= 0.88 + 0.24*n3;

    float vd = clamp(z / R, 0.0, 1.0);
    float diff = clamp(dot(n, L), 0.0, 1.0);
    float amb = mix(0.035, 0.14, uLight);
    float3 lit = surf * (amb + diff*1.32);
    lit *= mix(0.34, 1.05, pow(vd, 0.45));

    float rim = pow(1.0 - vd, 2.6);
    lit += rim * theme(float3(0.32, 0.60, 1.15)) * (0.35 + 0.65*diff) * mix(0.25, 1.0, uLight);
    // Тонкая линия лимба видна всегда: ночью это всё, что осталось от планеты.
    float edgeLine = exp(-vd*26.0);
    lit += edgeLine * rimTint * mix(0.75, 2.2, uLight) * (0.45 + 0.55*diff);

    lit *= 0.55 + 0.45*smoothstep(-0.52, 0.02, p.y);
    col = lit;
  } else {
    float dist = sqrt(r2) - R;
    float diffEdge = clamp(dot(normalize(float3(d, 0.0)), L)*0.5+0.6, 0.0, 1.0);
    col += rimTint * exp(-dist*55.0) * mix(0.35, 1.0, uLight) * diffEdge;
    col += theme(float3(0.22, 0.42, 0.90)) * exp(-dist*9.0) * 0.5 * uLight * diffEdge;
  }

  col = col / (col + float3(0.72));
  col = pow(col, float3(0.90));
  if (depth > 0.0) {
    // Свет только по кромке: тело уходит в чёрный тремя отрезками, как слой ночи в макете.
    float a = depth < uBody.z ? 0.3 * depth / uBody.z
            : depth < uBody.y ? mix(0.3, 0.82, (depth - uBody.z) / (uBody.y - uBody.z))
            : mix(0.82, 1.0, (depth - uBody.y) / (uBody.x - uBody.y));
    col *= 1.0 - clamp(a, 0.0, 1.0);
  }
  return col;
}

// Высота точки над краем планеты в пикселях холста (отрицательная внутри диска).
float limbDistance(float2 g){
  float aspect = uRes.x / uRes.y;
  float2 p = g / uRes - 0.5;
  p.x *= aspect;
  float f = clamp((aspect - 0.55)/0.45, 0.0, 1.0);
  float2 d = p - float2(0.0, mix(-0.88, -1.62, f));
  d.x /= mix(1.0, 1.22, f);
  return (length(d) - mix(0.60, 1.40, f)) * uRes.y;
}

half4 main(float2 fc){
  // gl_FragCoord виртуального холста планеты: ось Y снизу.
  float2 g = float2(fc.x, uRes.y - (fc.y - uTop));
  float3 col;
  float ld = limbDistance(g);
  // Чёрное тело планеты: ни шума, ни проб, ни дизеринга.
  if (ld <= -uBody.x) { return half4(0.0, 0.0, 0.0, 1.0); }
  // Линия края тоньше пикселя холста, а дуга почти горизонтальна: без сглаживания край идёт
  // ступеньками и рассыпается на штрихи. У самого края берём четыре пробы по высоте пикселя.
  if (abs(ld) < 2.0) {
    col = (shade(g + float2(0.0, 0.375)) + shade(g + float2(0.0, 0.125))
         + shade(g - float2(0.0, 0.125)) + shade(g - float2(0.0, 0.375))) * 0.25;
  } else {
    col = shade(g);
  }
  // Небо над гребнем приглушено: ореол не должен лежать под текстом светлым пятном.
  // В развёрнутом списке высота меряется по расстоянию до кромки: свет остаётся лентой вдоль дуги
  // и у краёв экрана опускается вместе с ней. По вертикали от гребня лента срезалась бы прямой.
  float up = mix(uCrest - fc.y, ld, uSkyRadial);
  if (up > uSky.w) {
    float sa = up < uSky.z ? uSky.y * (up - uSky.w) / max(uSky.z - uSky.w, 1.0)
             : mix(uSky.y, uSky.x, clamp((up - uSky.z) / max(uCrest - uSky.z, 1.0), 0.0, 1.0));
    col *= 1.0 - sa;
  }
  // Против полос на тёмном градиенте: шум в пределах одного 8-битного уровня.
  col += (hash(fc + fract(uTime)) - 0.5) / 255.0 * 1.5;
  return half4(half3(clamp(col, 0.0, 1.0)), 1.0);
}
"""

// ── ПУЛЬС ─ ВОЛНА ПОДКЛЮЧЕНИЯ ──
// Свечение у края и бегущая из него волна.
const val PULSE_AGSL = """
uniform float2 uC;     // центр планеты
uniform float uR0;     // радиус её края
uniform float uK;      // масштаб планеты
uniform float uT;      // секунды от начала
uniform float uReach;  // сколько волне идти от края до верха окна
uniform float uHue;    // тема: поворот оттенка, радианы (как у планеты)
uniform float uSat;    // тема: насыщенность

// Тема оформления: поворот оттенка синих частей вокруг оси серого и их насыщенность, как
// theme() в planet.ts и pulse.ts десктопа. Янтарь тревоги не поворачивается.
float3 theme(float3 c){
  float3 k = float3(0.57735);
  float ca = cos(uHue);
  c = c*ca + cross(k, c)*sin(uHue) + k*dot(k, c)*(1.0 - ca);
  return mix(float3(dot(c, float3(0.299, 0.587, 0.114))), c, uSat);
}

float hash(float2 v) { return fract(sin(dot(v, float2(12.9898, 78.233))) * 43758.5453); }

half4 main(float2 px) {
  float d = distance(px, uC) - uR0;            // высота над краем планеты

  // Свечение у края: быстро разгорается, держится, пока уходит волна, и гаснет около двух секунд.
  float glowAmp = smoothstep(0.0, 0.45, uT) * (1.0 - smoothstep(1.3, 3.6, uT));
  float above = exp(-max(d, 0.0) / (90.0 * uK));
  float below = exp(min(d, 0.0) / (150.0 * uK));
  float glow = above * below * glowAmp;

  // Волна: выходит из края чуть позже, расширяется и слабеет по пути.
  float x = clamp((uT - 0.3) / 2.0, 0.0, 1.0);
  float e = 1.0 - (1.0 - x) * (1.0 - x);
  float front = e * uReach;
  float width = mix(80.0, 240.0, e) * uK;
  // Один размытый горб без кромки: впереди спадает быстрее, позади тянется втрое дольше.
  float side = d > front ? width : width * 2.8;
  float band = exp(-pow((d - front) / side, 2.0));
  float waveAmp = smoothstep(0.0, 0.14, x) * pow(1.0 - x, 1.3) * smoothstep(-width, 0.0, d);
  float wave = band * waveAmp;

  // Цвета из палитры самой планеты, а не чистый синий.
  float3 deep = theme(float3(0.18, 0.40, 0.78));
  float3 pale = theme(float3(0.50, 0.68, 0.94));
  float3 col = deep * glow * 0.336 + mix(deep, pale, band * band) * wave * 0.288;
  col += (hash(px + uT) - 0.5) / 160.0 * step(0.004, max(glow, wave)); // против полос на градиенте
  // Непрозрачный цвет под сложение: свет ложится поверх, ничего не затемняя.
  return half4(half3(max(col, 0.0)), 1.0);
}
"""

/** Длительность одной анимации подключения, с. */
const val PULSE_DURATION = 3.8f

/**
 * A Float constant of 2.0 declared beside PULSE_DURATION. The pulse shader's own timings are
 * written directly in seconds of uT, so any speed scaling has to happen in the value a caller
 * passes as uT.
 */
const val PULSE_SPEED = 2.0f

/** Шейдеры неба, собранные из [PLANET_AGSL] и [PULSE_AGSL]; AGSL есть только с API 33. */
@RequiresApi(33)
class SkyShaders {
    /**
     * Compiled once per SkyShaders instance from PLANET_AGSL. Every uniform it declares must be
     * set before drawing. The three-segment body fade divides by uBody.z, by uBody.y minus
     * uBody.z, and by uBody.x minus uBody.y, so it needs uBody.x > uBody.y > uBody.z > 0. Example:
     * with uBody = (60, 30, 10) and depth 20, the fade is mix(0.3, 0.82, 0.5) = 0.56, leaving 0.44
     * of the colour. uHue = 0 with uSat = 1 leaves theme colours unchanged. Placement follows
     * aspect: at aspect 1 or wider, R = 1.40 and the centre is at y = -1.62, so the disk top sits
     * 0.28 of the canvas height from the bottom. At 0.55 or narrower, R = 0.60 with the centre at
     * -0.88, putting the top at 0.22.
     */
    val planet = RuntimeShader(PLANET_AGSL)
    /**
     * Compiled from PULSE_AGSL. uC, uR0 and uReach are pixel values, and uK scales the glow
     * falloff and the wave width. uT is seconds since the pulse began. Glow reaches full strength
     * by 0.45 s, begins fading at 1.3 s, and is zero from 3.6 s. The wave runs on x = (uT − 0.3) /
     * 2, so it exists between 0.3 s and 2.3 s. Its amplitude is zero at both ends. Everything is
     * dark before PULSE_DURATION (3.8 s) ends. Example at uT = 1.3: x = 0.5, eased e = 0.75, front
     * = 0.75·uReach, width = 200·uK. The dither only applies where glow or wave exceeds 0.004, so
     * idle pixels stay exactly black under additive blending.
     */
    val pulse = RuntimeShader(PULSE_AGSL)
}
