#!/usr/bin/env bash
# Stand-in para a placa de som (máquinas sem placa de som): PulseAudio com dois
# null sinks. O que se toca em "microfone" é capturado pelo ServidorVoz
# (fonte padrão microfone.monitor); o que o ClienteVoz toca vai para
# "alto_falante" e pode ser gravado de alto_falante.monitor.
set -e
if ! pactl info >/dev/null 2>&1; then
    pulseaudio -D --exit-idle-time=-1 -n \
        --load=module-native-protocol-unix \
        --load="module-null-sink sink_name=microfone" \
        --load="module-null-sink sink_name=alto_falante"
    for i in $(seq 50); do pactl info >/dev/null 2>&1 && break; sleep 0.2; done
fi
pactl set-default-source microfone.monitor
pactl set-default-sink alto_falante
pactl info >/dev/null
