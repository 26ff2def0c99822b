#!/bin/sh
# Regenerates the placeholder media in media/ (solid colours with a letter; nothing downloaded).
# Needs ImageMagick (/usr/bin/convert) and ffmpeg from Debian.
set -e
cd "$(dirname "$0")/media"
C=/usr/bin/convert
FONT=/usr/share/fonts/truetype/dejavu/DejaVuSans-Bold.ttf
png() { # name colour letter
  $C -size 320x180 "xc:$2" -font $FONT -fill white -gravity center -pointsize 90 -annotate 0 "$3" \
     -strip -colors 8 "PNG8:$1.png"
}
png squat-thumb '#2e7d32' S
png pushup '#1565c0' P
png lunge-start '#6a1b9a' 1
png lunge-mid '#8e24aa' 2
png lunge-end '#ab47bc' 3
png plank-poster '#ef6c00' L
png row '#00838f' R
png superman '#0277bd' U
png deadlift-start '#5d4037' D
png deadlift-end '#8d6e63' d
png card-full-body '#c62828' F
png card-legs '#283593' N
png card-gym '#37474f' G
png card-mine '#558b2f' M
png course-cover '#ad1457' C
png warmup '#f9a825' W
$C -delay 50 -loop 0 -size 160x90 -font $FONT -fill white -gravity center -pointsize 50 \
  \( xc:'#ef6c00' -annotate 0 L \) \( xc:'#fb8c00' -annotate 0 L \) \( xc:'#ffa726' -annotate 0 L \) \
  -colors 8 plank.gif
vid() { # name colour letter seconds
  ffmpeg -v error -y -f lavfi -i "color=c=$2:s=160x90:r=15:d=$4" \
    -vf "drawtext=fontfile=$FONT:text=$3:fontcolor=white:fontsize=50:x=(w-tw)/2:y=(h-th)/2" \
    -c:v libx264 -pix_fmt yuv420p -crf 35 -preset veryslow -movflags +faststart -an "$1.mp4"
}
vid squat '#2e7d32' S 1.5
vid lesson '#ad1457' V 2
